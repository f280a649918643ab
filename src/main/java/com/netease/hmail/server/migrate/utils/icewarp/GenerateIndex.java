/*
 * Builds migration index files from a mail server's on-disk store: tab-separated mail index rows,
 * netdisk file rows and one JSON contact per line. The main path reads account directories from
 * the find file, merges the standard folder mapping with each account's custom subdirectories, and
 * passes them to parseAccount. parseAccount writes one row per ".imap" file through
 * flushMailIndex. executeExport is a separate path: initUserMap joins id_name.txt, a CSV of
 * usernames and maildir.txt into Item records, then exportContact, exportMail and exportNetDisk
 * each write their own file. Every input and output path is built by plain concatenation with
 * currentPath, so main's args[0] must end with a separator.
 */
package com.netease.hmail.server.migrate.utils.icewarp;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.common.utils.StringUtils;
import com.netease.hmail.server.migrate.contacts.EYouContact;
import com.netease.hmail.server.migrate.utils.extmail.ImapUTF7;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *   读取find文件，包含Icewarp帐号路径信息
 *   读取handy用户导出的txt文件，包含Eyou帐号信息
 *   读取导出的contact文本文件
 *
 *   过滤：当Icewarp的帐号不在Eyou帐号的导出列表中时，不进行索引数据的生成
 */
public class GenerateIndex {
    private static final Logger LOG = LoggerFactory.getLogger(GenerateIndex.class);

    /**
     * Parses the part of a ".imap" file name before the extension in parseAccount; the result
     * gives the epoch-millisecond time column.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
    /**
     * Charset used in parseAccount to decode the ASCII bytes of a folder name before the name is
     * URL-encoded.
     */
    private static Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[0]);

    //默认的文件夹ID表以及标准icewarp文件夹映射
    private static final Map<String, Integer> folderId;
    /**
     * Consulted only in exportMail: a directory name found here is skipped silently, while other
     * unmatched names are skipped with a warning; the static block adds no entries to it.
     */
    private static final Map<String, Integer> excludeFolderId;

    /**
     * Prefix for every input and output file; it is concatenated directly, so it must end with a
     * path separator. main overwrites it with args[0].
     */
    private static String currentPath = "C:\\Users\\sample-user\\Desktop\\doc\\icewarp\\sample-customer\\";

    /**
     * Prefix concatenated with Item.basedir, with no separator added, to locate each user's
     * maildir and files directories.
     */
    private static String baseDir = "/data/2/203.0.113.10/0";

    static {
        // Standard folder keys get fixed ids: inbox 1, Drafts 2, both sent spellings 3, both trash
        // spellings 4. Keys missing here get id 101 in parseAccount and exportMail.
        folderId = new HashMap<String, Integer>();
        excludeFolderId = new HashMap<String, Integer>();
        folderId.put("inbox", 1);
        folderId.put("Drafts", 2);
        folderId.put("Sent", 3);
        folderId.put("Sent Messages", 3);
        folderId.put("Trash", 4);
        folderId.put("Deleted Messages", 4);
    }

    /**
     * Each line of the find file is an account directory path, and lines that are not directories
     * are skipped. The custom mapping is computed before putAll so that directories already named
     * by the system map are excluded from it. mail.index is truncated on open.
     */
    public static void main(String[] args) throws Exception {
        LOG.info("encoding:{}", System.getProperty("file.encoding"));
        currentPath = args[0];
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + "mail.index"), "UTF-8"));
        //读取find文件，获取路径注册表
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(currentPath+"find"), "utf-8"));
        String line = null;
        while((line = br.readLine()) != null) {
            // The account is the text after the last slash, e.g. "/mail/d/user1" gives "user1"; a
            // line with no slash yields the whole line, since lastIndexOf returns -1.
            int pos = line.lastIndexOf("/");
            String account = line.substring(pos + 1);
            File fd = new File(line);
            if(!fd.isDirectory()) {
                continue;
            }
            //获取系统文件夹映射与自定义文件夹映射
            Map<String, String> sysFolderMap = GenerateIndex.getSysFolderMapping(line);
            Map<String, String> userFolderMap = GenerateIndex.getCustomFolderMapping(line, sysFolderMap);
            sysFolderMap.putAll(userFolderMap);
            LOG.debug("sysFolderMap: {}, {}", account, sysFolderMap);

            parseAccount(line, sysFolderMap, account, bw);
        }
        br.close();
        bw.close();

    }

    //解析一个帐号下的索引索要信息
    public static void parseAccount(String currentPath, Map<String, String> allFolderMap, String account, BufferedWriter bw) throws Exception {
        File dir = null;
        File[] files = null;
        // A key found in folderId gives its fixed id and writes "NULL" as the folder name; any
        // other key gives id 101 and writes the directory name. E.g. key "Sent Messages" gives fid
        // 3 and name NULL, while key "Projects" gives fid 101 and name Projects.
        Set<Map.Entry<String, String>> allFolderEntry = allFolderMap.entrySet();
        for(Map.Entry<String, String> entry : allFolderEntry) {
            String folderName = entry.getValue();
            Integer fid = GenerateIndex.folderId.get(entry.getKey());
            String temp = folderName;
            if(fid == null){
                fid = 101;
            }else{
                temp = "NULL";
            }

            // The map value is a directory relative to the currentPath parameter, which shadows
            // the static field of the same name.
            dir = new File(currentPath+"/"+folderName);
            if(!dir.isDirectory()){
                continue;
            }

            files = dir.listFiles();
            for(File file : files) {
                // Only ".imap" files become rows. A subdirectory recurses with a one-entry map
                // keyed by its own name, so a nested folder is written under its own name, not its
                // parent path, and gets id 101 unless that name is a folderId key.
                if(file.isFile() && file.getName().endsWith(".imap")) {
                    LOG.debug("account:{},dir: {}, location: {}, fid: {}",
                        new Object[]{account, entry.getKey(), folderName, fid});
                    //邮件id, 即邮件生成时间戳
                    String indexTime = file.getName().substring(0, file.getName().indexOf(".imap"));
                    // A stem that does not match the pattern throws ParseException, which
                    // propagates out of main and stops the whole run.
                    Date date = simpleDateFormat.parse(indexTime);
                    indexTime = indexTime.substring(0,17);

                    // Columns passed: the folder name decoded through imapUTF7 and URL-encoded as
                    // UTF-8, the URL-encoded full file path, and the parsed time in epoch
                    // milliseconds.
                    GenerateIndex.flushMailIndex(account, fid, URLEncoder.encode(imapUTF7.decode(ByteBuffer.wrap(temp.getBytes("US-ASCII"))).toString(),"UTF-8"), URLEncoder.encode(currentPath + "/" + folderName + "/" + file.getName(),"UTF-8"), new Long(date.getTime()).toString(), bw);
                } else if(file.isDirectory()) {
                    Map<String, String> tempFolderMap = new HashMap<String, String>();
                    tempFolderMap.put(file.getName(), file.getName());
                    // The parent folder path becomes the new base, so the recursion descends
                    // through any depth of nesting.
                    parseAccount(currentPath + "/" + folderName, tempFolderMap, account, bw);
                }
            }
        }
    }

    //获取自定义文件夹映射，排除特殊文件夹与系统文件夹
    public static Map<String, String> getCustomFolderMapping(String path, Map<String, String> sysFolderMap) {
        //过滤掉icewarp自己创造的特殊文件夹
        List<String> excludeFolders = new ArrayList<String>();
        // Directories with these names, plus every directory named in the system map, are never
        // returned as custom folders.
        excludeFolders.add("~spam");
        excludeFolders.add("~delivery");
        excludeFolders.add("~im");
        excludeFolders.add("~webmail");
        excludeFolders.add("~stat");
        excludeFolders.add("");

        //过滤掉系统文件夹映射表中存在的文件夹信息
        Collection<String> collection = sysFolderMap.values();
        for(String f : collection) {
            excludeFolders.add(f);
        }

        Map<String, String> folderMap = new HashMap<String, String>();
        File dir = new File(path);
        // Keys and values are both the directory name. A missing path or a non-directory gives an
        // empty map.
        if(dir.exists() && dir.isDirectory()) {
            File[] files = new File(path).listFiles();
            for(File file : files) {
                if(file.isDirectory() && !excludeFolders.contains(file.getName())) {
                    folderMap.put(file.getName(), file.getName());
                }
            }
            return folderMap;
        }
        return folderMap;
    }

    //读取系统文件夹xml映射表
    public static Map<String, String> getSysFolderMapping(String path) throws DocumentException,UnsupportedEncodingException {
        // The defaults map each standard key to a same-named directory. foldermapping.xml can
        // override them: each child element's name is the key and its text the directory, so
        // <Sent>Sent Items</Sent> maps Sent to "Sent Items". Elements with empty text keep the
        // default, and unknown element names become new keys that later get id 101.
        Map<String, String> folderMap = new HashMap<String, String> ();
        folderMap.put("inbox", "inbox");
        folderMap.put("Sent", "Sent");
        folderMap.put("Trash", "Trash");
        folderMap.put("Drafts", "Drafts");
        //填充已删除邮件和发件箱
        folderMap.put("Sent Messages", "Sent Messages");
        folderMap.put("Deleted Messages", "Deleted Messages");
        //使用dom4j读取xml格式的文件夹对应表
        if(new File(path+"/foldermapping.xml").exists()){
            LOG.debug("foldermapping:{}");
            SAXReader saxReader = new SAXReader();
            Document document = saxReader.read(new File(path+"/foldermapping.xml"));
            Element root = document.getRootElement();
            for(Iterator iter = root.elementIterator();iter.hasNext();){
                Element e = (Element) iter.next();
                if(StringUtils.isNotEmpty(e.getStringValue())){
                    folderMap.put(e.getName(), e.getStringValue());
                }
            }
        }

        return folderMap;
    }

    /**
     * Reads pathName + ".csv" under currentPath. It writes three outputs whose names are
     * "index.contact.", "index.mail." and "index.net." followed by pathName, all driven by the
     * same username-keyed map.
     */
    public static void executeExport(String pathName) throws Exception{
        Map<String, Item> userMap = initUserMap(pathName + ".csv");

        exportContact(userMap, "index.contact." + pathName);
        exportMail(userMap, "index.mail." + pathName);
        exportNetDisk(userMap, "index.net." + pathName);
    }

    /**
     * Users without a basedir from maildir.txt are skipped. Otherwise the "files" directory under
     * baseDir + basedir is walked depth-first, with "/" as the root folder path.
     */
    public static void exportNetDisk(Map<String, Item> userMap, String exportNetIndex) throws Exception {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + exportNetIndex), "UTF-8"));
        Set<Map.Entry<String, Item>> entrys = userMap.entrySet();
        for(Map.Entry<String, Item> entry : entrys) {
            String account = entry.getKey();
            //该帐号没有邮箱目录信息
            if(entry.getValue().basedir == null) {
                continue;
            }
            File rootDir = new File(baseDir + entry.getValue().basedir + "/files/");

            //递归深度搜索
            recurseDir(account, rootDir, "/", bw);
        }

        bw.close();
    }

    /**
     *
     * @param account 账号
     * @param currentDir 当前所在目录
     * @param parent 父目录名称
     */
    private static void recurseDir(String account, File currentDir, String parent, BufferedWriter bw) throws Exception{
        // A null or missing directory is logged and ignored, so users without a netdisk produce no
        // rows.
        if(currentDir == null || !currentDir.exists()) {
            LOG.warn("netdisk dir not exists.{}", currentDir);
            return;
        }
        File[] all = currentDir.listFiles();
        if(all.length <= 0) {
            return;
        }

        for(File f : all) {
            // Hidden entries are skipped whether they are files or directories, so their subtrees
            // are never indexed.
            if(f.isHidden()) {
                LOG.info("hidden file:{}", f.getAbsoluteFile());
                continue;
            }
            if(f.isDirectory()) {
                // The parent path accumulates one segment per level, e.g. a file in files/docs/old
                // gets folder path "/docs/old/".
                recurseDir(account, f, parent+f.getName()+"/", bw);
                continue;
            }

            //是文件
            if(!"/".equals(parent)) {
                LOG.info("netdisk custom dir: {}, parent:{}, current:{}", new Object[]{account, parent, currentDir.getName()});
            }
            String filename = f.getName();
            String netfolderpath = parent;
            String filepath = f.getAbsolutePath();
            // The encode/decode round trip is used only for the log line below, which compares the
            // existence of the decoded path with that of the raw path.
            String encoded = URLEncoder.encode(filepath, "UTF-8");
            File netfile = new File(URLDecoder.decode(encoded, "UTF-8"));
            LOG.info("encoded is exist:{}, {}, {}", new Object[]{netfile.exists(), new File(filepath).exists(), URLDecoder.decode(encoded, "UTF-8")});
            // Both time columns come from lastModified, since java.io.File exposes no creation
            // time.
            String createtime = new Long(f.lastModified()).toString();
            String modifytime = new Long(f.lastModified()).toString();
            LOG.info("netfile:{}, {}, {}, {}", new Object[]{filename, filepath, netfolderpath, account});
            flushNetDiskIndex(account, filename, filepath, netfolderpath, createtime, modifytime, bw);
        }
    }

    /**
     * Row layout: account, then the URL-encoded file name, path and folder path, then the creation
     * and modification times, each followed by a tab and ending in CRLF. A null optional column is
     * dropped entirely rather than left empty, which shifts the later columns. The writer is
     * flushed after every row.
     */
    private static void flushNetDiskIndex(String accName, String fileName, String filePath, String netfolder, String createtime, String modifytime,
                                          BufferedWriter bw) throws Exception{
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(accName).append("\t");
            sb.append(URLEncoder.encode(fileName, "UTF-8")).append("\t");
            sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
            if(netfolder != null) {
                sb.append(URLEncoder.encode(netfolder, "UTF-8")).append("\t");
            }
            if(createtime != null) {
                sb.append(createtime).append("\t");
            }
            if(modifytime != null) {
                sb.append(modifytime).append("\t");
            }
            sb.append("\r\n");
            bw.write(sb.toString());
            bw.flush();
        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * 从源EnterpriseEmail导出的结构为
     * uid|email|group|name|company|telphone|fax|im|memo|mobile
     * 这些列中，组group会出现all,default两个默认组，对于all直接过滤掉不插入数据库
     */
    public static void exportContact(Map<String, Item> userMap, String exportPath) throws Exception{
        // Only rows whose first field is a key of userMap, meaning a username from the CSV, are
        // kept. String.split drops trailing empty fields, so a row with an empty last column
        // yields fewer than 10 fields and is rejected as invalid.
        Set<String> uidSet = userMap.keySet();
        String mailsPath = currentPath + "contacts.txt";
        List<EYouContact> contacts = new LinkedList<EYouContact>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mailsPath), "utf-8"));
        String line = null;
        while((line = br.readLine()) != null) {
            String[] arr = line.split("\\|");
            if(arr.length != 10) {
                LOG.warn("not a valid contact: {}", line);
                continue;
            }
            if(!uidSet.contains(arr[0])) {
                continue;
            }

            EYouContact contact = new EYouContact();
            contact.setAccount(arr[0]);
            contact.setContactName(arr[3]);
            // "\N" marks a null field. Rows whose group is null, blank or "all" are dropped, with
            // a warning only for null or blank, so every exported contact has a group column.
            if("\\N".equals(arr[2]) || "".equals(arr[2].trim()) || "all".equals(arr[2].trim())) {
                if(!"all".equals(arr[2].trim())) {
                    LOG.warn("not a valid group,{}", arr[2]);
                }
                continue;
            }
            if(!"default".equals(arr[2].trim())) {
                //default会被过滤，而其余的都是组名
                contact.addContactGroups(arr[2]);
            }

            //电子邮箱
            if(!"\\N".equals(arr[1]) && !"".equals(arr[1])) {
                String email = arr[1];
                if(arr[1].endsWith(";")) {
                    email = arr[1].substring(0, arr[1].length()-1);
                }
                contact.addContactElement("ei", email.trim());
            }
            //公司，可空
            if(!"\\N".equals(arr[4]) && !"".equals(arr[4])) {
                // Only the email, company, telephone and IM columns are exported; the fax, memo
                // and mobile columns are ignored.
                contact.addContactElement("ci",  arr[4].trim().trim());
            }
            //电话，可空
            if(!"\\N".equals(arr[5]) && !"".equals(arr[5])) {
                contact.addContactElement("tm",  arr[5].trim().trim());
            }
            //即时通讯，可空
            if(!"\\N".equals(arr[7]) && !"".equals(arr[7])) {
                contact.addContactElement("iq",  arr[7].trim().trim());
            }
            contacts.add(contact);
        }
        br.close();

        // All matching contacts are held in memory and written only after the input has been read
        // completely.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath+exportPath), "UTF-8"));

        flushContactInfo(bw, contacts);

        bw.close();
    }

    /**
     * Writes one fastjson object per CRLF-terminated line; the finally block flushes whatever was
     * written, even when a write fails.
     */
    private static void flushContactInfo(BufferedWriter bw, List<EYouContact> contacts) throws Exception{
        if(bw == null) {
            LOG.warn("writer is not init.");
            return;
        }
        try {
            //刷入联系人数据
            for(EYouContact contact : contacts) {
                bw.write(JSON.toJSONString(contact));
                bw.write("\r\n");
            }
        } catch(Exception ex) {
            throw ex;
        } finally {
            bw.flush();
        }
    }

    /**
     * Joins three inputs read with the platform default charset. id_name.txt rows split on
     * whitespace give userid and username. CSV rows need at least 3 comma fields and a known
     * username in the first column. maildir.txt paths supply basedir for the matching username.
     * The returned map is keyed by username.
     */
    private static Map<String, Item> initUserMap(String importFile) throws Exception{
        Map<String, String> idToName = new HashMap<String, String>();
        Map<String, String> nameToId = new HashMap<String, String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath + "id_name.txt"))));
        String line = null;
        while((line = br.readLine()) != null) {
            //userid, username
            String[] arr = line.split("\\s+");
            if(arr.length >= 2) {
                idToName.put(arr[0], arr[1]);
                nameToId.put(arr[1], arr[0]);
            } else {
                LOG.warn("init id_name.txt: line format not correct:{}", line);
                continue;
            }
        }
        br.close();

        String mailsPath = currentPath + importFile;
        Map<String, Item> map = new HashMap<String, Item>();
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
        line = null;
        while((line = br.readLine()) != null) {
            String[] arr = line.split(",");
            if(arr.length >= 3) {
                if(idToName.values().contains(arr[0])) {
                    // The Item starts empty; only basedir is filled from maildir.txt below.
                    Item item = new Item();
                    map.put(arr[0], item);
                } else {
                    LOG.warn("mysql not contains username{}", arr[0]);
                }
            } else {
                LOG.warn("initUserMap: line format not correct:{}", line);
                continue;
            }
        }
        br.close();
        LOG.info("all user count:{}", map.keySet().size());

        String maildirPath = currentPath + "maildir.txt";
        Map<String, String> maildirMap = new HashMap<String, String>();
        br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(maildirPath))));
        line = null;
        while((line = br.readLine()) != null) {
            // A leading slash makes arr[0] empty, so arr[5] is the fifth path component, e.g.
            // "/0/x/y/z/1001/abc" gives userid "1001".
            String[] arr = line.split("/");
            if(arr.length >= 6) {
                String userid = arr[5];
                try {
                    // Non-numeric ids are rejected; the parsed value itself is discarded.
                    Integer.parseInt(userid);
                } catch (Exception exception) {
                    LOG.warn("uid = {}", userid);
                    continue;
                }
                String username = idToName.get(userid);
                if(username != null) {
                    Item item = map.get(username);
                    if(item != null) {
                        //去掉开始的斜杠
                        item.basedir = line.substring(1);
                        // maildirMap only feeds the count logged below.
                        maildirMap.put(userid, line.substring(1));
                    }
                } else {
                    LOG.warn("id_name.txt not contains userid:{}", userid);
                    continue;
                }
            } else {
                LOG.warn("initMaildirMap: line format not correct:{}", line);
                continue;
            }
        }
        br.close();
        LOG.info("all maildir count:{}", maildirMap.keySet().size());

        return map;
    }

    public static void exportMail(Map<String, Item> userMap, String exportMailIndex) throws Exception{
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + exportMailIndex), "UTF-8"));

        for(Map.Entry<String, Item> entry : userMap.entrySet()) {
            //没有basedir信息,无法读取邮箱文件夹信息
            if(entry.getValue().basedir == null) {
                continue;
            }
            File temp = new File(baseDir + entry.getValue().basedir + "/maildir");
            if(!temp.exists()) {
                LOG.warn("path maildir not exist:{}", temp);
                continue;
            }
            File[] files = temp.listFiles();
            for(File f : files) {
                if(f.isDirectory()) {
                    String name = f.getName();
                    Integer fid = null;
                    String folerName = null;
                    //系统文件夹使用固定id，以点开头的自定义文件夹id统一为101
                    if(folderId.containsKey(name)) {
                        fid = folderId.get(name);
                        folerName = "NULL";
                    } else if(name.startsWith(".") && !excludeFolderId.containsKey(name)){
                        //去掉开头的点作为文件夹名称
                        folerName = name.substring(1);
                        LOG.warn("new mail custom dir: {}, {}, {}", new Object[]{folerName, f.getAbsoluteFile(), entry.getKey()});
                        fid = 101;
                    } else if(name.equals("cur") || name.equals("new")) {
                        fid = folderId.get("inbox");
                        folerName = "NULL";
                    } else if(!excludeFolderId.containsKey(name)) {
                        LOG.warn("exclude mail dir: {}", f.getAbsolutePath());
                        continue;
                    } else {
                        continue;
                    }

                    //maildir格式下邮件位于cur与new目录
                    if(name.equals("cur") || name.equals("new")) {
                        // Top-level cur and new hold mail files directly. Other folders are read
                        // through their own cur and new subdirectories, and a missing one is
                        // ignored by readFiles.
                        readFiles(f.getAbsolutePath(), entry.getKey(), fid, folerName, bw);
                    } else {
                        //暂时仅处理一层嵌套
                        readFiles(f.getAbsolutePath()+"/cur/", entry.getKey(), fid, folerName, bw);
                        readFiles(f.getAbsolutePath()+"/new/", entry.getKey(), fid, folerName, bw);
                    }
                }
            }

        }
        //刷新、关闭文件
        bw.close();
    }

    /**
     * A missing path returns silently. Every regular file except md.cache becomes a row timed by
     * lastModified. Unlike parseAccount, the folder name and path are written without URL
     * encoding.
     */
    private static void readFiles(String path, String account, int fid, String folerName, BufferedWriter bw) throws Exception{
        File searchFile = new File(path);
        if(!searchFile.exists()) {
            return;
        }
        File[] mails = searchFile.listFiles();
        for(File m : mails) {
            if(m.isFile()) {
                String fname = m.getName();
                if(!fname.equals("md.cache")) {
                    flushMailIndex(account, fid, folerName, m.getAbsolutePath(), new Long(m.lastModified()).toString(), bw);
                }
            }
        }
    }

    /**
     * Fixed twelve-column row: account, 0, folder id, folder name, path, time (-1 when null), then
     * 3, 1, 0, 0, a flag that is 1 only for folder id 2, and a final 0, ending in CRLF. The writer
     * is flushed after every row.
     */
    private static void flushMailIndex(String accountName, int folderID, String folderName,
                                       String filePath, String indexTime,
                                       BufferedWriter bw) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(accountName).append("\t0\t");
        sb.append(folderID).append("\t").append(folderName).append("\t");
        sb.append(filePath).append("\t");
        if(indexTime == null) {
            sb.append(-1).append("\t");
            LOG.debug("indexTime is null,userName={}", accountName);
        } else {
            sb.append(indexTime).append("\t");
        }
        sb.append(3).append("\t");
        sb.append(1).append("\t");
        sb.append("0").append("\t");
        sb.append("0").append("\t");
        if(folderID == 2) {
            sb.append("1").append("\t");
        } else {
            sb.append("0").append("\t");
        }
        sb.append("0");
        sb.append("\r\n");
        bw.write(sb.toString());
        bw.flush();
    }
}
