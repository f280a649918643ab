/*
 * Builds tab- or JSON-per-line index files describing each migrated user's mail messages, contacts
 * or network-disk files. main switches to the network-disk pass when any argument is given.
 * executeExport then loads the user list through initUserMap into a map of per-user Item paths. It
 * then either walks each Maildir with exportMail and reads each contact and group book with
 * exportContact, or walks each network-disk directory with exportNetDisk. The static folder maps
 * decide which Maildir subdirectories are indexed and with which folder ids, and every output file
 * is written under currentPath.
 */
package com.netease.hmail.server.migrate.utils.devamail;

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
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateIndex {
    private final static Logger LOG = LoggerFactory.getLogger(GenerateIndex.class);
    
    /**
     * Maildir subdirectories with fixed folder ids. cur is searched directly, while the dotted
     * names are searched in their own cur subdirectory; any other dotted subdirectory not excluded
     * becomes a custom folder.
     */
    private final static Map<String, Integer> folderId = new HashMap<String, Integer>();
    /**
     * Dotted subdirectories that exportMail skips entirely; only the keys are consulted, never the
     * values.
     */
    private final static Map<String, Integer> excludeFolderId = new HashMap<String, Integer>();
    
    /**
     * Output files and the user list are resolved by plain concatenation with this directory, so
     * it must end with a slash.
     */
    private static String currentPath = "/home/hmail/campus/school/";
    
    private static String pathOfMailIndex = "mail.index";
    private static String pathOfContactIndex = "contact.index";
    private static String pathOfNetDiskIndex = "netdisk.index";
    
    private static Map<String, String> pathMap = new HashMap<String, String>();

    static {
        folderId.put("cur", 1);   
        folderId.put(".Drafts", 2); 
        folderId.put(".Sent", 3); 
        folderId.put(".Trash", 4);
        folderId.put(".Spam", 5);
   
        excludeFolderId.put(".EQTemp", 0);
        excludeFolderId.put(".EQRelease", 0);
        excludeFolderId.put(".EQBackup", 0);
        
        pathMap.put("box", "/data/2/203.0.113.15/box/");
        pathMap.put("att", "/data/3/203.0.113.15/att/");
        pathMap.put("body", "/data/3/203.0.113.15/body/");
    }
    
    
    
    /**
     * Decodes the ASCII bytes of a custom folder's directory name, after its leading dot, into the
     * folder name written to the mail index.
     */
    private static Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[] {});
    
    // whether generate netfile index
    private static boolean generateNetfile = false;
    
    public static void main(String[] args) throws Exception {

        LOG.info("args :{}", args);
        // Any argument at all, whatever its value, selects the network-disk pass instead of the
        // mail and contact passes.
        if (args.length >= 1) {
            generateNetfile = true;
        }
        executeExport();
    }

    public static void executeExport() throws Exception {
        
        // Both passes share this map, keyed by the shortened account name that initUserMap builds.
        Map<String, Item> userMap = initUserMap();
        LOG.info("encoding:{}", System.getProperty("file.encoding"));
        if(!generateNetfile) {
            exportMail(userMap);
            exportContact(userMap);
        }
        else {
          //generate netdisk index
            if(!System.getProperty("file.encoding").equalsIgnoreCase("GBK")) {
                // Returns without writing anything unless file.encoding equals GBK, ignoring case,
                // for example when the JVM is started with -Dfile.encoding=GBK.
                LOG.warn("set system encoding to gbk first.");
                return;
            }
            exportNetDisk(userMap);
        }
        
    }

    /**
     * Writes one line per visible file under each user's netdir to netdisk.index, starting every
     * walk at folder path "/". The writer is closed even if a walk throws, keeping the lines
     * already flushed.
     */
    public static void exportNetDisk(Map<String, Item> userMap) throws Exception {
        
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                currentPath + pathOfNetDiskIndex), "UTF-8"));
        try {
        
        for (Map.Entry<String, Item> entry : userMap.entrySet()) {
            String account = StringUtils.trimCharacter(entry.getKey(), '"');
            String basedir = entry.getValue().netdir;

            File rootDir = new File(basedir);
            recurseDir(account, rootDir, "/", bw);
            
        }
        } finally {
            bw.close();
        }
    }

    /**
     * Depth-first walk that carries the folder path relative to the user's root in parent. A
     * missing root only logs a warning, so users without a network-disk directory produce no
     * lines.
     */
    private static void recurseDir(String account, File currentDir, String parent, BufferedWriter bw) throws Exception {
        
        if (currentDir == null || !currentDir.exists()) {
            LOG.warn("netdisk dir not exists.");
            return;
        }
        
        // listFiles gives entries in no guaranteed order, so the lines for one folder may appear
        // in any order.
        File[] all = currentDir.listFiles();
        
        if (all.length <= 0) {
            return;
        }
        
        for (File f : all) {
            
            // Hidden entries are skipped whether they are files or directories, so nothing under a
            // hidden directory is indexed; on Unix that means any name starting with a dot.
            // Entries whose path contains eqnfindex are skipped without a log line.
            if (f.isHidden()) {
                if (f.getAbsolutePath().indexOf("eqnfindex") < 0) {
                    LOG.info("hidden file:{}", f.getAbsoluteFile());
                }
                continue;
            }
            // Any entry whose name contains UNKNOWN_PARAMETER_VALUE is skipped, including whole
            // directories.
            if ((f.getName().indexOf("UNKNOWN_PARAMETER_VALUE")) >= 0) {
                continue;
            }

            if (f.isDirectory()) {
                // A subdirectory docs under the root gives parent "/docs/", and a subdirectory a
                // inside it gives "/docs/a/".
                recurseDir(account, f, parent + f.getName() + "/", bw);
            } else {
                // file current folder is custom create, else , under default / root parent folder
                if (!parent.equals("/")) {
                    LOG.info("netdisk custom dir: {}, parent:{}, current:{}", account, parent, currentDir.getName());
                }

                String filename = f.getName();
                String netfolderpath = parent;
                String filepath = f.getAbsolutePath();
                // Both times come from lastModified in milliseconds, so the two columns are always
                // equal.
                String createtime = new Long(f.lastModified()).toString();
                String modifytime = new Long(f.lastModified()).toString();

                LOG.info("netfile:{}, {}, {}, {}", filename, filepath, netfolderpath, account);
                flushNetDiskIndex(account, filename, filepath, netfolderpath, createtime, modifytime, bw);
            }
        }
        
        
        
    }

    /**
     * Writes the account, then the URL-encoded file name, path and folder, then the two times,
     * each followed by a tab, and ends the line with CRLF. A null folder or time drops that column
     * entirely and shifts the later ones, but recurseDir never passes null. URLEncoder turns
     * "/docs/" into "%2Fdocs%2F" and a space into '+'. The writer is flushed after every line.
     */
    private static void flushNetDiskIndex(String accName, String fileName, String filePath, String netfolder,
            String createtime, String modifytime, BufferedWriter bw) throws Exception {
        
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(accName).append("\t");// account
            sb.append(URLEncoder.encode(fileName, "UTF-8")).append("\t");//name
            sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");// path

            if (netfolder != null) {
                sb.append(URLEncoder.encode(netfolder, "UTF-8")).append("\t");
            }
            if (createtime != null) {
                sb.append(createtime).append("\t");
            }
            if (modifytime != null) {
                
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
     * Collects every user's contacts in one in-memory list and writes them to contact.index only
     * after all users are read. An exception while reading therefore ends the run before
     * contact.index is opened.
     */
    public static void exportContact(Map<String, Item> userMap) throws Exception {
        List<EYouContact> contacts = new LinkedList<EYouContact>();
        for (Map.Entry<String, Item> entry : userMap.entrySet()) {
            // The groupbook is read before checking for the contact book, so a user with a
            // groupbook but no contactorbook is read for nothing and yields no contacts.
            Map<String, List<String>> groupMap = getContactGroup(entry.getValue().basedir + "Maildir/groupbook");
            
            File contactPath = new File(entry.getValue().basedir + "Maildir/contactorbook");
            if (!contactPath.exists())
                continue;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(contactPath), "gbk"));
            try {

            String line = null;
            while ((line = br.readLine()) != null) {
                // Columns are split on every comma with no quote handling, and split drops
                // trailing empty columns. A row therefore needs at least 19 columns after that;
                // shorter rows are logged and skipped.
                String[] arr = line.split(",");
                if (arr.length < 19) {
                    LOG.info("contact format not correct: {},length={}", line, arr.length);
                    continue;
                }
                // remove '""'
                EYouContact contact = new EYouContact();
                contact.setAccount(entry.getKey());
                // strip removes the surrounding quote characters, so "\"Tom\"" becomes Tom.
                // Exceptions from strip on this column or the id column are outside the try below
                // and end the whole export.
                contact.setContactName(strip(arr[1]));

                // set group
                String contactId = strip(arr[0]);
                List<String> groupNames = groupMap.get(contactId);
                if (groupNames != null) {
                    for (String g : groupNames) {
                        contact.addContactGroups(g);
                    }
                }
                LOG.info("contact name {}, {}", entry.getKey(), arr[3]);
                // A failure while adding elements is logged, and the contact is still kept with
                // the elements added before the failure.
                try {
                    // set email
                    if (!StringUtils.isEmpty(strip(arr[2]))) {
                    }
                    if (!StringUtils.isEmpty(strip(arr[3]))) {
                        contact.addContactElement("ei", strip(arr[3]));
                    }
                    if (!StringUtils.isEmpty(strip(arr[4]))) {
                        contact.addContactElement("ci", strip(arr[4]));
                    }
                    if (!StringUtils.isEmpty(strip(arr[5]))) {
                    }
                    if (!StringUtils.isEmpty(strip(arr[6]))) {
                        contact.addContactElement("tl", strip(arr[6]));
                    }
                    if (!StringUtils.isEmpty(strip(arr[7]))) {
                        contact.addContactElement("tc", strip(arr[7]));
                    }
                    if (!StringUtils.isEmpty(strip(arr[8]))) {
                        contact.addContactElement("tf", strip(arr[8]));
                    }
                    if (!StringUtils.isEmpty(strip(arr[9]))) {
                        contact.addContactElement("tm", strip(arr[9]));
                    }

                    if (!StringUtils.isEmpty(strip(arr[10]))) {
                        contact.addContactElement("ac", strip(arr[10]));
                    }
                    if (!StringUtils.isEmpty(strip(arr[11]))) {
                        contact.addContactElement("zc", strip(arr[11]));
                    }
                    // birthday, "00" means not set
                    if (!StringUtils.isEmpty(strip(arr[12])) && !"00".equals(strip(arr[12]))) {
                        LOG.info("birthday settled:{}", arr[12]);
                        contact.addContactElement("db", strip(arr[12]));
                    }

                    if (!StringUtils.isEmpty(strip(arr[13]))) {
                    }

                    if (!StringUtils.isEmpty(strip(arr[14]))) {
                    }

                    if (!StringUtils.isEmpty(strip(arr[15]))) {
                        contact.addContactElement("th", strip(arr[15]));
                    }
                    if (!StringUtils.isEmpty(strip(arr[16]))) {
                        contact.addContactElement("tg", strip(arr[16]));
                    }

                    if (!StringUtils.isEmpty(strip(arr[17]))) {
                        contact.addContactElement("ah", strip(arr[17]));
                    }

                    if (!StringUtils.isEmpty(strip(arr[18]))) {
                    }
                } catch (Throwable th) {
                    LOG.warn("strip error:", th);
                    LOG.warn("strip :{}, {}", arr, line);
                }
                // Rows with at least 19 columns end up in the list, even when every element column
                // is empty.
                contacts.add(contact);

            }
            } finally {
                br.close();
            }

        }

        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                currentPath + pathOfContactIndex), "UTF-8"));
        flushContactInfo(bw, contacts);
        bw.close();

    }

    /**
     * Writes one fastjson string per contact, each ending with CRLF, and flushes even when a write
     * fails; closing the writer is left to the caller.
     */
    private static void flushContactInfo(BufferedWriter bw, List<EYouContact> contacts) throws Exception {
        if (bw == null) {
            LOG.warn("writer is not init.");
            return;
        }
        try {
            for (EYouContact contact : contacts) {
                bw.write(JSON.toJSONString(contact));
                bw.write("\r\n");
            }
        }

        catch (Exception ex) {
            throw ex;
        } finally {
            bw.flush();
        }
    }
    
    /**
     * Trims the value, then drops its first and last characters without checking that they are
     * quotes, so '  "Tom" ' becomes Tom. A value that is a single character after trimming makes
     * substring throw, and an empty input gives null.
     */
    private static String strip(String temp) {
        if (!StringUtils.isEmpty(temp)) {
            String t = temp.trim();
            int length = t.length();
            return t.substring(1, length - 1);
        }
        return null;
    }

    /**
     * Maps each contact id to the names of the groups listing it. Lines are either "group:id," or
     * a bare group header followed by "id," lines; a missing file gives an empty map.
     */
    public static  Map<String, List<String>> getContactGroup(String groupPath) throws Exception {
        Map<String, List<String>> contactToGroup = new HashMap<String, List<String>>();

        File groupFile = new File(groupPath);
        if (!groupFile.exists()) {
            LOG.warn("groupbook not exist:{}, {}", groupPath);
            return contactToGroup;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(groupFile),"gbk"));
        
        String line = null;
        // The current group carries over from line to line, so an "id," line on its own belongs to
        // the last group header or "group:" line seen.
        String tempGroup = null;
        while ((line = br.readLine()) != null) {

            String[] arr = line.split(":");
            
            String contactId = null;
            
            // "Friends:12," sets group Friends and id 12, the last character being removed as the
            // trailing comma. "Friends: " sets the group with no id, while "Friends:" splits to
            // one part and is handled below as a header.
            if (arr.length >= 2) {
                tempGroup = arr[0].trim();
                String t = arr[1].trim();
                contactId = t.isEmpty() ? null : t.substring(0, t.length() - 1);
            } else {
                String t = (arr[0].trim());
                // A single part ending with a comma is an id for the current group, so "13," adds
                // 13 to Friends. Otherwise the line becomes the new group header.
                if (t.endsWith(",")) {
                    contactId = t.substring(0, t.length() - 1);
                } else {
                    LOG.info("group noticing:{},{}", line, groupPath);
                    tempGroup = t;
                }
            }

            if (tempGroup != null && contactId != null) {
                List<String> groups = contactToGroup.get(contactId);
                if (groups == null) {
                    groups = new ArrayList<String>();
                    contactToGroup.put(contactId, groups);
                }
                // The same id listed twice under one group gets that group name twice in its list.
                groups.add(tempGroup);
            } else {
                // An id that appears before any group header is logged here and dropped.
                if (tempGroup == null) {
                    LOG.warn("group err:{},{}", line, groupPath);
                }
            }

        }

        br.close();
        return contactToGroup;

    }

    /**
     * Reads the user list with the platform default charset, one comma-separated line per user.
     * Column 0 is the account name, with its last seven characters removed to form the map key;
     * column 1 is the mail directory, and column 2 is the network-disk directory relative to a
     * fixed root.
     */
    private static Map<String, Item> initUserMap() throws Exception {
        
        String mailsPath = currentPath + "parsed.user.20150612";
       
        Map<String, Item> map = new HashMap<String, Item>();
        
        BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(mailsPath))));

        String line = null;
        while ((line = br.readLine()) != null) {
            String[] arr = line.split(",");
            if (arr.length >= 3) {
                // maildir:storename
                Item item = new Item();
                item.maildir = arr[1].trim();
                item.netdir = "/data/1/203.0.113.132/" + arr[2].trim();

                String name = arr[0].trim();
                int size = name.length();
                // For example, a 12-character name keeps its first 5 characters. A name shorter
                // than seven characters makes substring throw and ends the run.
                String pure = name.substring(0, size - 7);
                String prefix = "/data/1/203.0.113.132/eqmailstore/domains/campus.example/" + pure + "/" ;
                String prefix1 = "/data/1/203.0.113.132/eqmailstore/domains/campus.example/0/" + pure + "/" ;
                String prefix2 = "/data/1/203.0.113.132/eqmailstore/domains/campus.example/1/" + pure + "/" ;
                
                File file = new File(prefix);
                File file1 = new File(prefix1);
                File file2 = new File(prefix2);
                
                // The mail base directory is the first of the three candidates that exists. Users
                // with none are logged and skipped, and a later line with the same key replaces an
                // earlier one.
                if (file.exists()) {
                    item.basedir = prefix;
                }
                else if (file1.exists()) {
                    item.basedir = prefix1;
                }
                else if (file2.exists()) {
                    item.basedir = prefix2;
                }
                else {
                    LOG.warn("path not exist:{}, {}", prefix1, prefix2);
                    continue;
                }
                map.put(pure, item);
            }
            else {
                LOG.warn("initUserMap: line format not correct:{}", line);
            }
        }
        br.close();
        LOG.info("all user count:{}", map.keySet().size());
        return map;
    }

    /**
     * Writes one line per regular file in each indexed folder's message directory to mail.index.
     * Users whose Maildir is missing are logged and skipped, and the writer is closed even on
     * failure.
     */
    public static void exportMail(Map<String, Item> userMap) throws Exception {
        
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                currentPath + pathOfMailIndex), "UTF-8"));
        try {
        for (Map.Entry<String, Item> entry : userMap.entrySet()) {
            
            File temp = new File(entry.getValue().basedir + "Maildir");// 得到一个目录
            if (!temp.exists()) {
                LOG.warn("path maildir not exist:{}", temp);
                continue;
            }
            /*
             * 
             * cur .Drafts .Sent .Trash Maildir 1 101:
             */
            File[] files = temp.listFiles();// 得到全部的目录
            // Only subdirectories are considered; loose files directly in Maildir are ignored.
            for (File f : files) {

                // new folder , needs set new name id , from 101
                
                if (f.isDirectory()) {// 是否是目录
                    String name = f.getName();
                    Integer fid = null;
                    String folerName = null;
                    File searchFile = null;
                    if (folderId.containsKey(name)) {
                        fid = folderId.get(name);
                        // Known folders write the literal name NULL, which URL-encoding leaves
                        // unchanged.
                        folerName = "NULL";
                        // cur is itself the message directory, while the dotted known folders keep
                        // their messages in their own cur subdirectory.
                        if (!name.equals("cur")) {
                            searchFile = new File(f.getAbsolutePath() + "/cur/");
                        } else {
                            searchFile = f;
                        }
                    }
                    else {
                        // Undotted names other than cur, such as new and tmp, are skipped, so
                        // messages still in those directories are not indexed.
                        if (!name.startsWith(".")) {
                            continue;
                        }  
                        if ( excludeFolderId.containsKey(name)) {
                            continue;
                        }
                        // custom folder names are IMAP modified UTF-7 after the leading dot
                        String imap_utf7_str = name.substring(1);
                        ByteBuffer bb = ByteBuffer.wrap(imap_utf7_str.getBytes("US-ASCII"));
                        CharBuffer result = imapUTF7.decode(bb);
                        folerName = result.toString();
                        LOG.warn("new mail custom dir: {}, {}", folerName, f.getAbsoluteFile());
                        
                        // Every custom folder shares id 101; only the decoded name column tells
                        // them apart.
                        fid = 101;
                        searchFile = new File(f.getAbsolutePath() + "/cur/");
                    }
                    
                    File[] mails = searchFile.listFiles();// 得到全部目录下的邮件
                    // listFiles returns null when the folder has no cur subdirectory, and that
                    // folder is then skipped.
                    if (mails == null) {
                        continue;
                    }
                    for (File m : mails) {
                        // Only regular files are indexed, each with its lastModified time in
                        // milliseconds as the index time.
                        if (m.isFile()) {
                            // flush to txt
                            flushMailIndex(entry.getKey(), fid, folerName, m.getAbsolutePath(), new Long(m
                                    .lastModified()).toString(), bw);
                            
                        }
                    }
                    
                }

            }

        }

        } finally {
            bw.close();
        }
    }

    /**
     * Twelve columns: account, cid 0, folder id, folder name, path, time (-1 if null), 3, 1, size
     * 0, sort 0, draft flag, thread 0. Only the last column has no trailing tab. Folder name and
     * path are URL-encoded.
     */
    private static void flushMailIndex(String accountName, int folderID, String folderName, String filePath,
            String indexTime, BufferedWriter bw) throws IOException {
        StringBuilder sb = new StringBuilder();
        
        sb.append(accountName).append("\t");// account
        
        sb.append("0\t");// cid
        
        sb.append(folderID).append("\t");// folder id

        
        sb.append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
        
        sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");// path
        // A null time is written as -1, so the line still has twelve columns.
        if (indexTime == null) {
            sb.append(-1).append("\t");
            LOG.debug("indexTime is null,userName={}", accountName);
        } else
            sb.append(indexTime).append("\t");// index time
        
        sb.append(3).append("\t");// set as read state
        sb.append(1).append("\t");// indicator is not draft
        sb.append("0\t");// size
        sb.append("0\t");// folder sort,
        
        //in draft folder use 1
        
        if(folderID == 2) {
            // folderID 2 is .Drafts in folderId, so only messages from that folder get 1 in this
            // column.
            sb.append("1\t");
        }else {
            sb.append("0\t");
        }
        
        // thread id
        sb.append("0").append("\r\n");
        
        bw.write(sb.toString());
        // Flushing every line keeps the file current if a later user fails, at the cost of one
        // write per message.
        bw.flush();
    }

}
