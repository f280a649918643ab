/*
 * Builds a tab-separated index of net-disk files from two inputs, which generateIndex reads in a
 * fixed order: a folder list read first into folderMap, then a CSV export read line by line.
 * loadNetFolderInfo turns each folder id into a slash-bounded path built on its parent's path, so
 * a parent's line must come before its children. loadNetfileInfoFromDbFile splits each CSV line
 * into seven fields, resolves the folder id through folderMap and derives the stored file path.
 * flushIndex then appends one record per file to netfile.index beside the CSV.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds netfile.index beside the CSV file from a whitespace-separated folder list and a quoted
 * CSV export of net files.
 */
public class EYouNetFileMigrateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(EYouNetFileMigrateUtils.class);

    private static final String RECYCLER = "RECYCLER";
    private final String indexFile = "netfile.index";
    
    // 拼接在文件路径前的前缀
    private String prefixPath = null;
    
    /**
     * Keys are account-folderid and values are paths such as /Docs/Work/. The field is shared
     * between the two loaders.
     */
    private Map<String, String> folderMap = new HashMap<String, String>();
    
    
    /**
     * 
     * index生成规则：<br/>
     * 1. 一行一条记录
     * 2. 每行所有字段用"\t"分隔
     * 3. 字段: 帐号、文件名、文件路径、网盘目录、创建时间、修改时间
     * 
     * @param csvfilepath 
     */
    private void loadNetfileInfoFromDbFile(String csvfilepath) {
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    new File(csvfilepath)), "UTF-8"));
            // Opened in append mode, so a rerun adds its lines after those already in
            // netfile.index.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    new File(new File(csvfilepath).getAbsoluteFile().getParentFile(), this.indexFile), true), "UTF-8"));
            
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    // Splitting on the two characters quote-comma keeps plain commas inside a
                    // field. A line must yield exactly seven pieces, or it is logged and skipped;
                    // leftover quotes are trimmed from each piece below.
                    String[] args = line.split("\",");
                    if (args.length != 7) {
                        LOG.warn("[length-err]{}", line);
                        continue;
                    }
                    // 取出帐号、文件名、所属目录ID、文件路径、创建时间、修改时间
                    String account = StringUtils.trimCharacter(args[DBKey.ACCOUNT.pos()], '"');
                    String filename = StringUtils.trimCharacter(args[DBKey.FILENAME.pos()], '"');
                    
                    String folderID = StringUtils.trimCharacter(args[DBKey.FOLDERID.pos()], '"');
                    String netfolderpath = null;
                    // A folder id of null or 0, in any case, means the root, /.
                    if(folderID.equalsIgnoreCase("null") || folderID.equalsIgnoreCase("0")){
                        netfolderpath = "/";
                    }else{
                        // An unknown folder id is logged and the file goes to the root, as the
                        // importer does for a folder it doesn't know.
                        netfolderpath = this.folderMap.get(account + "-" + folderID);
                        if (netfolderpath == null) {
                            LOG.warn("[folder-err]{}", line);
                            netfolderpath = "/";
                        }
                    }
                    

                    String filepathtmp = StringUtils.trimCharacter(args[DBKey.FILEPATH.pos()], '"');
                    // The stored path is the text between the first '-' and the next '_', so
                    // abc-123_x gives 123. Without a '-' this throws, and the per-line catch logs
                    // the line.
                    String filepath = filepathtmp.split("-")[1].split("_")[0];
                    // prefixPath comes from generateIndex; with prefix /disk/ the example above
                    // becomes /disk/123.
                    filepath = prefixPath + filepath;
                    
                    String createtime = StringUtils.trimCharacter(args[DBKey.CREATETIME.pos()], '"');
                    String modifytime = StringUtils.trimCharacter(args[DBKey.MODIFYTIME.pos()], '"');
                    // flush
                    flushIndex(account, filename, filepath, netfolderpath, createtime, modifytime,bw);
                } catch (Exception ex) {
                    // One bad line is logged and the rest of the file still runs.
                    LOG.warn("[line-err] {}, {}", line, ex);
                }
            }
        } catch (Exception ex) {
            LOG.warn("{}", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Writes the account, the URL-encoded file name, path and folder, then both times, each
     * followed by a tab, so the line ends in a tab and then CRLF. URLEncoder turns / into %2F and
     * a space into +, so /Docs/Work/ is written as %2FDocs%2FWork%2F. A null folder or time is
     * left out together with its tab.
     */
    private void flushIndex(String accName, String fileName, String filePath, 
            String netfolder, String createtime, String modifytime, BufferedWriter bw) throws Exception {
        try{
            StringBuilder sb = new StringBuilder();
            sb.append(accName).append("\t");
            sb.append(URLEncoder.encode(fileName, "UTF-8")).append("\t");
            sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
            
            if(netfolder != null){
                sb.append(URLEncoder.encode(netfolder, "UTF-8")).append("\t");
            }
            if(createtime != null){
                sb.append(createtime).append("\t");
            }
            if(modifytime != null){
                sb.append(modifytime).append("\t");
            }
            sb.append("\r\n");
            
            bw.write(sb.toString());
            bw.flush();
        }catch(Exception ex){
            throw ex;
        }
    }
    
    /**
     * Positions of the seven CSV fields after the quote-comma split.
     */
    private static enum DBKey{
        ACCOUNT(0), FILENAME(1), FOLDERID(2), FOLDERNAME(3),FILEPATH(4), 
        CREATETIME(5),MODIFYTIME(6);
        private int pos;
        DBKey(int pos){
            this.pos = pos;
        }
        public int pos(){
            return this.pos;
        }
    }

    /**
     * Reads lines of account, parent id, folder id and name. A parent id of 0 gives /name/;
     * otherwise the parent's path must already be in folderMap. So a 0 5 Docs followed by a 5 7
     * Work maps key a-7 to /Docs/Work/. A child read before its parent is logged and left out, and
     * so are its own children.
     */
    private Map<String, String> loadNetFolderInfo(String filepath) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                new File(filepath)), "UTF-8"));
            
            // account parentid folderid foldername
            String line = null;
            while ((line = br.readLine()) != null) {
                try {
                    // The folder name is everything after the third token, so it may hold
                    // spaces. Too few tokens throws, and the line is logged.
                    String[] args = line.split("\\s+", 4);
                    String account = args[0];
                    String parentid = args[1];
                    String folderid = args[2];
                    String foldername = args[3];
                    
                    String key = account + "-" + folderid;
                    if (parentid.equals("0")) {
                        this.folderMap.put(key, "/" + foldername + "/");
                    } else {
                        String parentkey = account + "-" + parentid;
                        if (this.folderMap.containsKey(parentkey)) {
                            String parentpath = this.folderMap.get(parentkey);
                            this.folderMap.put(key, parentpath + foldername + "/");
                        } else {
                            LOG.error("not found parent folder, acc={}, par={}, folderid={}",
                                account, parentid, folderid);
                        }
                    }
                } catch (Exception ex) {
                    LOG.error("[Line] {}, {}", line, ex);
                }
            } // read line done.
        } catch (Exception e) {
            LOG.warn("{}", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        // Returns the field map itself, so the assignment in generateIndex keeps the same object.
        return this.folderMap;
    }
    
    /**
     * Needs at least three arguments: the CSV path, the path prefix and the folder list. The
     * folder list is loaded first because the CSV pass looks up folder ids in it.
     */
    public void generateIndex(String[] args){
        if(args.length <= 2){
            LOG.warn("args error.");
            return;
        }
        String csvfile = args[0];
        this.prefixPath = args[1];
        // load folderid-foldname map.
        String folderinfo = args[2];
        this.folderMap = loadNetFolderInfo(folderinfo);
        this.loadNetfileInfoFromDbFile(csvfile);
        LOG.info("done.");
    }
    
    /**
     * main's input folder, where netfile.index is written too.
     */
    private static String currentPath = "C:/Users/migrator/Desktop/doc/sample/3/";
    /**
     * Runs on fixed sample files with an empty prefix, so stored paths are the extracted ids as
     * they are.
     */
    public static void main(String[] args){
        new EYouNetFileMigrateUtils().generateIndex(
                new String[] {
                currentPath + "storage_index.txt.2", "", currentPath + "folder.txt.2" });
    }
}
