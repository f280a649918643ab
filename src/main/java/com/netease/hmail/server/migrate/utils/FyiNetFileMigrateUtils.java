/*
 * Builds a tab-separated netfile index from a listing produced by find. getNudIndexList reads the
 * listing, keeps one root path per mailbox account, and hands the set to parseNudIndexList. That
 * method walks each account's directory tree depth-first and decodes every nud_index file it finds
 * as 512-byte records. Each record gives a display name and a file id, from which the stored file
 * path and its folder below the account are derived, URL-encoded and appended by flushIndex.
 * migrateDelta and deltaNud are shared state: the flag must be set before the listing is read,
 * because the set is filled during that same pass and later filters the records.
 */
package com.netease.hmail.server.migrate.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FyiNetFileMigrateUtils {
    private static final Logger LOG = LoggerFactory.getLogger(FyiNetFileMigrateUtils.class);
    /**
     * Named logger that receives only the run totals, kept apart from the per-line class logger.
     */
    private static final Logger SUCCESS_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SUCCESS");
    
    private static final String NUD_INDEX_NAME = "nud_index";
    private static final String NETFILE_INDEX_NAME = "netfile.index";
    /**
     * Each nud_index record is a fixed 512-byte block; a trailing remainder shorter than this is
     * ignored.
     */
    private static final int NUD_SEG_LEN = 512;
    private static final int NUD_NAME_START = 0;
    /**
     * The file id occupies 13 bytes starting at offset 216 of a record and is appended after
     * "account." to form the stored file name.
     */
    private static final int NUD_FILE_ID_START = 216;
    private static final int NUD_FILE_ID_LEN = 13;
    private static final int ACCOUNT_POS_IN_PATH = 9;
    /**
     * Used to cut each listed path back to its account root and, in parseNudIndexList, to accept
     * only accounts in this domain.
     */
    private static final String ORIG_DOMAIN_NAME = "customer.example";
    
    /**
     * Set only by generateNetFileIndex; when true, only records whose built path appears in
     * deltaNud are written.
     */
    private boolean migrateDelta = false;
    /**
     * Full listed paths matching the delta pattern; they are compared verbatim with the path built
     * in parseNudIndexFile, so the listing must use the same absolute form.
     */
    private Set<String> deltaNud = new HashSet<String>();
    
    /**
     * 从find出来的文件中获取所有的nud_index文件的路径，只获取邮箱用户的nud
     * 去除重复（一个用户只处理一个）
     */
    private void getNudIndexList(String findfile) {
        BufferedReader br = null;

        // Holds "account\tpath" pairs; the set also drops exact duplicates on top of the
        // adjacent-account check below.
        Set<String> accountLines = new HashSet<String>();
        
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(findfile)), "GBK"));
            String line = null;
            String account = null;
            String[] args = null;
            // The dot after "nud" matches any character, so both "nud.12" and "nud_12" are
            // accepted.
            Pattern pattern = Pattern.compile(".*nud.[0-9]+$");
            while ((line = br.readLine()) != null) {
                //delta文件只获取符合nud.xxx的文件名
                if (migrateDelta) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        // Collected before the account checks below, so delta paths are kept even
                        // from lines that are then skipped.
                        deltaNud.add(line);
                    }
                }
                
                args = line.split("/");
                // Lines with fewer than ten components, or whose tenth component lacks "@", are
                // not account paths.
                if (args.length < ACCOUNT_POS_IN_PATH + 1 || !args[ACCOUNT_POS_IN_PATH].contains("@")) {
                    LOG.info("[skip] line={}", line);
                    continue;
                }
                //防止重复
                if (account != null && account.equalsIgnoreCase(args[ACCOUNT_POS_IN_PATH])) {
                    // Only the previously accepted account is compared, ignoring case, so repeats
                    // are removed only when an account's lines are adjacent.
                    continue;
                }
                
                account = args[ACCOUNT_POS_IN_PATH].trim();
                String path = null;
                if (line.contains(ORIG_DOMAIN_NAME)) {
                    args = line.split(ORIG_DOMAIN_NAME);
                    path = args[0] + ORIG_DOMAIN_NAME;
                }
                
                StringBuilder sb = new StringBuilder();
                sb.append(account).append("\t").append(path);
                accountLines.add(sb.toString());
            }
            SUCCESS_LOG.info("accounts size={}", accountLines.size());
            // parseNudIndexList runs only if at least one account was found, and it runs while the
            // listing reader is still open.
            if (accountLines.size() > 0) {
                parseNudIndexList(accountLines);
            } else {
                LOG.error("no nud index path get.");
            }
          
        } catch (Exception e) {
            // Failures propagated from parsing, including write failures, end up here and stop the
            // run after logging.
            LOG.error("getNudIndexList failed, cause={}", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     *  从每个nud目录下解析nud_index，生成用户的netfile索引
     * @param indexes
     */
    
    public void parseNudIndexList(Set<String> indexes) {
        BufferedWriter bw = null;

        try {
            // Opened in append mode, so each run adds to any existing netfile.index in the working
            // directory rather than replacing it.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    new File(NETFILE_INDEX_NAME), true), "GBK"));
            
            Set<String> accounts = new HashSet<String>();
            
            for (String line : indexes) {
                // Each entry is "account\tpath" from getNudIndexList; a path of "null" is not a
                // directory, so the walk writes nothing for it.
                String[] args = line.split("\t");
                String account = args[0];
                if (account != null && account.contains(ORIG_DOMAIN_NAME)) {
                    accounts.add(account);
                    String rootpath = args[1];
                    // An IllegalStateException from a failed write escapes this call and ends the
                    // loop, so later accounts are not processed.
                    parseNudDirRecursion(account, rootpath, bw);
                } else {
                    // 结构有问题，报错，跳过
                    LOG.info("[NO ACC INFO] {}", line);
                }
            }
            
            // Counts distinct accepted accounts.
            SUCCESS_LOG.info("account size={}", accounts.size());
        } catch (Exception ex) {
            LOG.error("parseNudIndexList, cause={}", ex);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Pre-order walk: a directory's nud_index is read before its subdirectories, so a parent's
     * lines precede its children's. A directory without nud_index only causes a logged error in
     * parseNudIndexFile.
     */
    private void parseNudDirRecursion(String account, String accdir, BufferedWriter bw) {
        File dir = new File(accdir);
        if (!dir.isDirectory()) {
            return;
        }
        
        //无论是不是account目录都处理
        parseNudIndexFile(account, dir.getAbsolutePath(), bw);
        
        // java.io.File does not specify listFiles order, so sibling order in the output follows
        // the file system.
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                parseNudDirRecursion(account, child.getAbsolutePath(), bw);
            }
        }
    }

    //accpath是结尾的目录，nud_index是隶属于该目录的
    private void parseNudIndexFile(String account, String accpath, BufferedWriter bw) {
        DataInputStream dis = null;
        // The index is always the file named nud_index directly inside accpath.
        String indexpath = new StringBuilder().append(accpath).append("/").append(NUD_INDEX_NAME).toString();
        try {
            dis = new DataInputStream(new FileInputStream(new File(indexpath)));
            byte[] itemBuf = new byte[1024];
            //小于512byte，读不出有效index了
            while (dis.available() >= NUD_SEG_LEN) {
                //读取每个512块
                dis.read(itemBuf, 0, 512);
                
                //location id
                String fileId = new String(itemBuf, NUD_FILE_ID_START, NUD_FILE_ID_LEN);
                
                //filename
                String filePath = accpath + "/" + account + "." + fileId;
                
                // Name bytes are copied from offset 0 up to the first zero byte and then decoded
                // as GBK; a name longer than this 256-byte buffer makes the copy throw, and the
                // generic catch abandons the rest of this index file.
                byte[] fileNameBuf = new byte[256];
                int fileNameLen = 0;
                String fileName = null;
                for (int i = 0; i < NUD_SEG_LEN; ++i) {
                    if (itemBuf[i] != 0) {
                        fileNameBuf[fileNameLen] = itemBuf[i];
                        fileNameLen ++;
                    } else {
                        break;
                    }
                }
                if (fileNameLen >= NUD_SEG_LEN) {
                    LOG.error("file name len={}, file={}, id={}", fileNameLen, accpath + "/" + NUD_INDEX_NAME, fileId);
                } else {
                    fileName = new String(fileNameBuf, 0, fileNameLen, "GBK");
                }
                
                //增量迁移就过滤delta存在的，否则都迁移
                if (migrateDelta && !deltaNud.contains(filePath)) {
                    // In delta mode, records whose built path was not in the listing are skipped.
                    LOG.info("not in delta nud, {}", filePath);
                    continue;
                }
                
                LOG.debug("filepath={}, netpath={}", filePath, filePath.split(account)[1]);
                try {
                    // The account is written without its domain, i.e. only the part before "@".
                    flushIndex(account.split("@")[0], fileName, filePath, filePath.split(account)[1], bw);
                } catch (IOException e) {
                    // Write failures are rethrown unchecked so they pass through the generic catch
                    // below and stop the run; other failures only skip this one file.
                    throw new IllegalStateException("write netfile index failed, path=" + filePath, e);
                }
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            // A missing nud_index, a read error or a bad record ends processing of this file only.
            LOG.error("parse index file failed, name={}, path={}. casuse={}", account, accpath, e);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * @note netfolder可能为空，为空时不输出该字段
     * @param accName
     * @param fileName
     * @param filePath
     * @param netfolder(放到netfile.文件夹下的path)
     */
    private void flushIndex(String accName, String fileName, String filePath, String netfolder, BufferedWriter bw) throws Exception {
        try {
            // Fields are URL-encoded as UTF-8, so spaces become "+" and tabs or line breaks are
            // percent-escaped; this lets getBigFileIndex split lines on whitespace. The account
            // name is written unencoded.
            StringBuilder sb = new StringBuilder();
            sb.append(accName).append("\t");
            sb.append(URLEncoder.encode(fileName, "UTF-8")).append("\t");
            sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
            // With a null netfolder the field and its tab are omitted, giving three fields instead
            // of four.
            if (netfolder != null) {
                sb.append(URLEncoder.encode(netfolder, "UTF-8")).append("\t");
            }
            sb.append("\r\n");
            bw.write(sb.toString());
            // Flushing per line keeps already written records on disk if a later record fails.
            bw.flush();
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * 从find的文件中解析出所有的大文件的路径，然后匹配nud_index文件，输出索引文件
     * @param findlist
     * @param nudindex
     */
    private void getBigFileIndex(String findlist, String nudindex) {
        // Created fresh on each call, unlike netfile.index, which is appended to.
        String indexname = "big.file.index";
        BufferedWriter bw = null;
        BufferedReader br1 = null;
        BufferedReader br2 = null;
        
        Set<String> allBigFiles = new HashSet<String>();
        Map<String, String> allIndexes = new HashMap<String, String>();
        
        try {
            br1 = new BufferedReader(new InputStreamReader(new FileInputStream(new File(findlist)), "GBK"));
            // The index is read as UTF-8, while the big-file listing is read as GBK like the other
            // find listings.
            br2 = new BufferedReader(new InputStreamReader(new FileInputStream(new File(nudindex)), "UTF-8"));
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(indexname)), "UTF-8"));
            String line = null;
            while ((line = br1.readLine()) != null) {
                allBigFiles.add(line);
            }
            LOG.info("all big file size={}", allBigFiles.size());
            line = null;
            while ((line = br2.readLine()) != null) {
                String[] args = line.split("\\s+");
                // Keyed by the decoded third field, the stored file path; a later line with the
                // same path replaces the earlier one. A line with fewer than three fields throws
                // and ends the method through the catch.
                String path = URLDecoder.decode(args[2], "utf8");
                allIndexes.put(path, line);
            }
            
            LOG.info("all indexes size={}", allIndexes.size());
            
            // Listed paths absent from the index are dropped silently; matches are rewritten as
            // three-field lines without a folder.
            for (String path : allBigFiles) {
                line = allIndexes.get(path);
                if (line != null) {
                    String[] args = line.split("\\s+");
                    String accName = args[0];
                    String filename = URLDecoder.decode(args[1], "utf8");
                    flushIndex(accName, filename, path, null, bw);
                }
            }
        } catch (Exception e) {
            LOG.error("{}", e);
        } finally {
            if (br1 != null) {
                try {
                    br1.close();
                } catch (IOException e) {
                }
            }
            if (br2 != null) {
                try {
                    br2.close();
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
    
    //========= 以下为启动方法，参数格式为 find_list migrate_delta（若为1，即为增量迁移）

    public void generateNetFileIndex(String[] args) {
        // Exactly two arguments are required; any other count prints usage and does nothing.
        if (args.length != 2) {
            useage();
            return;
        }
        String pathToFindList = args[0];
        // Only the exact string "1" enables delta mode, and it must be set before getNudIndexList,
        // which fills deltaNud while reading the listing.
        migrateDelta = (args[1].equals("1")) ? true : false;
        getNudIndexList(pathToFindList);
    }
    
    public void useage() {
        System.out.println("useage: FyiNetFileMigrateUtils find_file isdelta");
        System.out.println("\r\nfind_file: find命令获取的文件路径");
        System.out.println("\r\nisdelta: 是否为增量迁移,1为增量迁移");
    }

    public static void main(String[] args) {
        FyiNetFileMigrateUtils test = new FyiNetFileMigrateUtils();
        test.generateNetFileIndex(args);
    }
}
