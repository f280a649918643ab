/*
 * Command-line exporter that writes tab-separated or JSON index files for migrating accounts kept
 * under a fixed root. initUserMap reads the account list from a local "userdir" file into
 * account-to-Item paths. executeExport then runs one of two exports. exportMail walks each Maildir
 * and its dot-folders through processDir and flushMailIndex into mail.index. When main receives
 * any argument, exportNetDisk instead recurses through each account's netdisk folder into
 * netdisk.index, and it requires the JVM file encoding to be GBK. exportContact and
 * getContactGroup turn contactorbook and groupbook files into JSON lines, but executeExport does
 * not call them.
 */
package com.netease.hmail.server.migrate.utils.vpopmail;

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

/**
 * 生成迁移用的索引文件。导出网盘索引前需要先将系统文件编码设置为GBK。
 */
public class GenerateIndex {
	
	private static final Logger LOG = LoggerFactory.getLogger(GenerateIndex.class);

	/**
	 * Dot-folders not listed here and not excluded become custom folders with id 101 in
	 * exportMail.
	 */
	private static final Map<String, Integer> folderId= new HashMap<String, Integer>();
	static {
		folderId.put(".Inbox", 1);
		folderId.put(".Draft", 2);
		folderId.put(".Outbox", 3);
		folderId.put(".Trash", 4);
		folderId.put(".Spam", 5);
	}
	/**
	 * Only the keys are checked; matching folders are skipped without logging.
	 */
	private static final Map<String, Integer> excludeFolderId= new HashMap<String, Integer>();
	static {
		excludeFolderId.put(".EQTemp", 0);
		excludeFolderId.put(".EQRelease", 0);
		excludeFolderId.put(".EQBackup", 0);
	}
	/**
	 * Prefix for the net-disk and contact index files; the mail index is opened by its bare name
	 * in the working directory instead.
	 */
	private static String currentPath = "/home/hmail/campus/uir/";
	private static String pathOfMailIndex = "mail.index";
	private static String pathOfContactIndex = "contact.index";
	private static String pathOfNetDiskIndex = "netdisk.index";
	
	private static Map<String, String> pathMap = new HashMap<String, String>();
	static {
		pathMap.put("box", "/data/2/203.0.113.15/box/");
		pathMap.put("att", "/data/3/203.0.113.15/att/");
		pathMap.put("body", "/data/3/203.0.113.15/body/");
	}
	
	/**
	 * Decodes dot-folder names in exportMail; the input bytes are taken from the name as US-ASCII.
	 */
	private static Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[0]);

	public static void main(String[] args) throws Exception {
		LOG.info("args :{}", args);
		// Any argument switches to net-disk export; its value is never read.
		if (args.length >= 1) {
			generateNetfile = true;
		}
		executeExport();
	}
	
	public static void executeExport() throws Exception {
    	Map<String, Item> userMap = initUserMap();
    	LOG.info("encoding:{}", System.getProperty("file.encoding"));
    	if (!generateNetfile) {
    		exportMail(userMap);
    	} else {    	
	    	// Compares the JVM file.encoding property; when it is not GBK the method returns
	    	// before any index file is opened.
	    	if (!System.getProperty("file.encoding").equalsIgnoreCase("GBK")) {
	    		LOG.warn("set system encoding to gbk first.");
	    		return;
	    	}
	    	exportNetDisk(userMap);
    	}
	}
    
    private static boolean generateNetfile = false;
    /**
     * 这个是用来生成网盘文件索引的工具
     */
    public static void exportNetDisk(Map<String, Item> userMap) throws Exception {
    	// One writer serves all accounts and is closed after the loop.
    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + pathOfNetDiskIndex), "UTF-8"));
    	for (Map.Entry<String, Item> entry : userMap.entrySet()) {
			String account = StringUtils.trimCharacter(entry.getKey(), '\"');
			String basedir = entry.getValue().netdir;
			File rootDir = new File(basedir);
			// Recursion starts with "/" as the folder path, so files in the netdisk root get
			// folder "/".
			recurseDir(account, rootDir, "/", bw);
		}
    	bw.close();
    }

    /**
     * Depth-first walk in which parent accumulates the folder path, e.g. netdisk/docs/a.txt is
     * written with folder "/docs/".
     */
    private static void recurseDir(String account, File currentDir, String parent, BufferedWriter bw) throws Exception {
		if (currentDir == null || !currentDir.exists()) {
			LOG.warn("netdisk dir not exists.");
			return;
		}
		
		File[] all = currentDir.listFiles();
		if (all.length <= 0) {
			return;
		}
		
		for (File f: all) {
			// Hidden entries are always skipped; only those whose path lacks "eqnfindex" are
			// logged.
			if (f.isHidden()) {
				if (f.getAbsolutePath().indexOf("eqnfindex") < 0) {
					LOG.info("hidden file:{}", f.getAbsoluteFile());
				}
				continue;
			}
			String name = f.getName();
			// This check runs before isDirectory, so directories with the marker in their name are
			// skipped with their whole subtree.
			if (name.indexOf("UNKNOWN_PARAMETER_VALUE") >= 0) {
				continue;
			}
			
			if (f.isDirectory()) {
				recurseDir(account, f, parent + f.getName() + "/", bw);
				continue;
			}
			if (!parent.equals("/")) {
				LOG.info("netdisk custom dir: {}, parent:{}, current:{}",account, parent,currentDir.getName());
			}
			
			String filename = f.getName();
			String netfolderpath = parent;
			String filepath = f.getAbsolutePath();
			// Both columns come from lastModified in milliseconds, so create and modify time are
			// always equal.
			String createtime = new Long(f.lastModified()).toString();;
			String modifytime = new Long(f.lastModified()).toString();
			LOG.info("netfile:{}, {}, {}, {}", filename, filepath, netfolderpath, account);
			flushNetDiskIndex(account, filename, filepath, netfolderpath, createtime, modifytime, bw);
		}
	}
    
    /**
     * Writes account, URL-encoded file name, URL-encoded absolute path, URL-encoded folder, create
     * time and modify time, each followed by a tab, then CRLF. A null optional field is dropped,
     * which shifts later columns left. The writer is flushed after every record.
     */
    private static void flushNetDiskIndex(
			String accName, String fileName, String filePath, String netfolder, String createtime, String modifytime, BufferedWriter bw) throws Exception {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(accName).append("\t");
			sb.append(URLEncoder.encode(fileName, "UTF-8")).append("\t");
			sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
			if (netfolder!= null)
				sb.append(URLEncoder.encode(netfolder, "UTF-8")).append("\t");
			if (createtime != null)
				sb.append(createtime).append("\t");
			if (modifytime != null)
				sb.append(modifytime).append("\t");
			sb.append("\r\n");
			bw.write(sb.toString());
			bw.flush();
		} catch (Exception ex) {
			throw ex;
		} 
	}

    /**
     * 这个是用来导出通讯录信息的工具
     */
    public static void exportContact(Map<String, Item> userMap) throws Exception{
    	List<EYouContact> contacts = new LinkedList<EYouContact>();
    	
    	for (Map.Entry<String, Item> entry : userMap.entrySet()) {
	    	//parse groupbook to get <contactId,groupName> list
    		Map<String, List<String>> groupMap = getContactGroup(entry.getValue().basedir + "Maildir/groupbook");
    		//contactorbook of the user
    		File contactPath = new File(entry.getValue().basedir + "Maildir/contactorbook");
    		if(!contactPath.exists()) { 
    			continue;
    		}
    		
    		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(contactPath), "gbk"));
    		String line = null;
    		while((line = br.readLine())!= null){
    			String[] arr = line.split(",");
    			// Lines are split on every comma, and lines with fewer than 19 fields are logged
    			// and skipped.
    			if(arr.length < 19){ 
    				LOG.info("contact format not correct: {},length={}", line, arr.length);
    				continue;
    			}
    			EYouContact contact = new EYouContact();
    			contact.setAccount(entry.getKey());
    			contact.setContactName(strip(arr[1]));
    			// Group lookup uses field 0 after strip has removed its first and last characters.
    			String contactId = strip(arr[0]);
    			List<String> groupNames = groupMap.get(contactId);
    			if(groupNames!= null){
    				for(String g : groupNames){
    					contact.addContactGroups(g);
    				}
    			}
    			LOG.info("contact name {}, {}", entry.getKey(), arr[3]);
		    	// If strip throws, for example on a one-character field, the error is logged. The
		    	// contact is still added with the elements set before the failure.
		    	try {
		    		if(!StringUtils.isEmpty(strip(arr[2]))){ 
		    		}
		    		if (!StringUtils.isEmpty(strip(arr[3]))){
		    			contact.addContactElement("ei", strip(arr[3]));
		    		}
		    		if (!StringUtils.isEmpty(strip(arr[4]))){
		    			contact.addContactElement("ci", strip(arr[4]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[5]))){ 
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[6]))){
		    			contact.addContactElement("tl", strip(arr[6]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[7]))){
		    			contact.addContactElement("tc", strip(arr[7]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[8]))){
		    			contact.addContactElement("tf", strip(arr[8]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[9]))){
		    			contact.addContactElement("tm", strip(arr[9]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[10]))){
		    			contact.addContactElement("ac", strip(arr[10]));
		    		}
		    		if (!StringUtils.isEmpty(strip(arr[11]))){
		    			contact.addContactElement("zc", strip(arr[11]));
		    		}
		    		// A birthday of "00" is treated as unset.
		    		if(!StringUtils.isEmpty(strip(arr[12])) && !"00".equals(strip(arr[12]))){
		    			LOG.info("birthday settled:{}", arr[12]);
		    			contact.addContactElement("db", strip(arr[12]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[13]))){
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[14]))){
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[15]))){
		    			contact.addContactElement("th", strip(arr[15]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[16]))){
		    			contact.addContactElement("tg", strip(arr[16]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[17]))){
		    			contact.addContactElement("ah", strip(arr[17]));
		    		}
		    		if(!StringUtils.isEmpty(strip(arr[18]))){
		    		}
		    	} catch (Throwable th) {
		    		LOG.warn("strip error:", th);
		    		LOG.warn("strip :{}, {}", arr, line);
		    	}
    			
				contacts.add(contact);
    		}
    		br.close();
    	}
    	
    	// Contacts from all accounts are collected first and written in one pass.
    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath + pathOfContactIndex), "UTF-8"));
    	flushContactInfo(bw, contacts);
    	bw.close();
    }
    
    /**
     * Writes one JSON object per CRLF-terminated line; the finally block flushes even if a write
     * fails, and the caller closes the writer.
     */
    private static void flushContactInfo(BufferedWriter bw,
			List<EYouContact> contacts) throws Exception{
		if(bw==null){
			LOG.warn("writer is not init.");
			return;
		}
		try{
			for (EYouContact contact : contacts) {
				bw.write(JSON.toJSONString(contact));
				bw.write("\r\n");
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			bw.flush();
		}
	}

	/**
	 * Trims, then drops the first and last character, e.g. ` "Alice" ` gives Alice; input that
	 * StringUtils.isEmpty rejects gives null.
	 */
	private static String strip(String temp){
		if (!StringUtils.isEmpty(temp)) {
			String t = temp.trim();
			int length = t.length();
			return t.substring(1, length - 1);
		}
		return null;
	}
	
	/**
	 * Lines take three forms: "group:id,", a bare "id," continuing the last group, or a bare group
	 * name. For example, "Friends: 12," then "13," maps 12 and 13 to Friends. A following "Family"
	 * line makes later bare ids map to Family.
	 */
	public static Map<String, List<String>> getContactGroup(String groupPath) throws Exception{
		Map<String, List<String>> contactToGroup = new HashMap<String, List<String>>();
		File groupFile = new File(groupPath);
		if(!groupFile.exists()){
			LOG.warn("groupbook not exist:{}, {}",groupPath);
			return contactToGroup;
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(groupFile), "gbk"));
		String line = null;
		// because not every "group name,contactId" is in the same line, so need to remember the temp group name
		String tempGroup = null;
		while((line = br.readLine())!= null){
			String[] arr = line.split(":");
			String contactId = null;
			if(arr.length >= 2){
				tempGroup = arr[0].trim();
				String t = arr[1].trim();
				// Assumes a trailing comma and removes the last character regardless.
				contactId = t.substring(0,t.length() -1);
			} else {
				String t = arr[0].trim();
				// it is possible that group name do not exist because it will only list the contactor Id without group name
				// it is possible that 'contactId,' is no in the same line, so need to deal with the condition like this
				if(!t.isEmpty() && t.lastIndexOf(",") == t.length()-1){
					contactId = t.substring(0, t.length()-1);
				} else {
					LOG.info("group noticing:{},{}", line, groupPath);
					// A line without a colon or trailing comma only sets the group for following
					// lines.
					tempGroup = t;
				}
			}
			
			if(tempGroup != null&& contactId!=null){
				List<String> groups = contactToGroup.get(contactId);
				if(groups == null){
					groups = new ArrayList<String>();
					contactToGroup.put(contactId, groups);
				}
				// No duplicate check, so an id listed twice under one group gets that group twice.
				groups.add(tempGroup);
			} else {
				// An id seen before any group line is logged and dropped.
				if(tempGroup == null){
					LOG.warn("group err:{},{}",line, groupPath);
				}
				//wait for the next line
			}
		}
		br.close();
		
		return contactToGroup;
	}

    /**
     * 这个就是在vpopmail所对应的帐号信息，以方便做文件夹查找的
     */
    private static Map<String, Item> initUserMap() throws Exception{
    	// Reads "userdir" from the working directory. Each line is a path whose first character is
    	// replaced by root. For example, "./user1/Maildir" gives account "user1", maildir root
    	// + "/user1/Maildir" and netdir, the net-disk folder beside it, root + "/user1/netdisk".
    	String mailsPath = "userdir";
		Map<String, Item> map = new HashMap<String, Item>();
		BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(new File(mailsPath))));
		String line = null;
		String root = "/home/vpopmail/domains/school-mail.example";
		while ((line = br.readLine()) != null) {
			// extract the account
			String[] arr = line.split("/");
			Item item = new Item();
			item.maildir = root + line.substring(1);
			item.netdir = root + line.substring(1, line.lastIndexOf('/') + 1) + "netdisk";
			// The account is the second-to-last path segment; a line with no slash throws here.
			String name = arr[arr.length - 2];
			// A repeated account name replaces the earlier entry.
			map.put(name, item);
		}
		br.close();
		LOG.info("all user count:{}", map.keySet().size());
		return map;
    }

    /**
     * 导出邮件的索引
     */
    public static void exportMail(Map<String, Item> userMap) throws Exception{
    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathOfMailIndex), "UTF-8"));
    	try {

    	int count = 0;
    	for (Map.Entry<String, Item> entry : userMap.entrySet()) {
    		LOG.info("count:{}", count++);
    		String mailDir = entry.getValue().maildir;
    		// The Maildir root itself is indexed as folder 1 with name "NULL" before its
    		// subfolders.
    		processDir(mailDir, 1, "NULL", entry.getKey(), bw);
    		// listFiles returns null for a missing path; the root processDir call has already
    		// checked existence itself.
    		File[] files = new File(mailDir).listFiles();
    		if (files == null) {
    			LOG.warn("maildir not exists:{}", mailDir);
    			continue;
    		}
    		for (File f : files) {
    			if (f.isDirectory()) {
    				String name = f.getName();
    				Integer fid = null;
    				String folderName = null;
    				if (folderId.containsKey(name)) {
    					fid = folderId.get(name);
    					folderName = "NULL";
    				} else {
    					// Non-dot directories, including cur and new already read above, are
    					// skipped.
    					if (!name.startsWith(".") || excludeFolderId.containsKey(name)) {
    						continue;
    					} 
    					String imapUtf7Str  = name.substring(1);
    					CharBuffer result = imapUTF7.decode(ByteBuffer.wrap(imapUtf7Str.getBytes("US-ASCII")));
    					folderName = result.toString();
    					LOG.warn("new mail custom dir: {}, {}, {}", folderName, folderName.replaceAll("\\s+",""), f.getAbsoluteFile());
    					fid = 101;
    				}
    				
    				// Whitespace is removed from the decoded name, e.g. "My Work" is written as
    				// "MyWork".
    				processDir(f.getAbsolutePath(), fid, folderName.replaceAll("\\s+",""), entry.getKey(), bw);
    			}
    		}
    	}
    	} finally {
    		bw.close();
    	}
    }

    
    /**
     * Messages in cur are written with read flag 1 and those in new with 0; subdirectories inside
     * them are ignored, and lastModified serves as the index time.
     */
    private static void processDir(String finalDir, Integer fid, String folderName, String accountName, BufferedWriter bw) 
    throws IOException {
    	LOG.info("process Dir {}",finalDir);
    	File temp = new File(finalDir + "/cur");
    	if(temp.exists()) {
			File[] mails = temp.listFiles();
			for (File m: mails) {
				if(m.isFile()) {
					flushMailIndex(accountName,fid,folderName, m.getAbsolutePath(),new Long(m.lastModified()).toString(), bw, 1);
				}
			}
		}
    	temp = new File(finalDir + "/new");
		if(temp.exists()) {
			File[] mails = temp.listFiles();
			for (File m: mails) {
				if(m.isFile()) {
					flushMailIndex(accountName,fid,folderName, m.getAbsolutePath(),new Long(m.lastModified()).toString(), bw,0);
				}
			}
		}
    }

    /**
     * write mail index to writer
     */
	private static void flushMailIndex(String accountName, int folderID, String folderName, String filePath, String indexTime, BufferedWriter bw, int isRead)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		// Record layout is account, 0, folder id, folder name, path, index time or -1, 3, read
		// flag, 0, 0, draft flag, 0, CRLF. Folder name and path are URL-encoded.
		sb.append(accountName).append("\t0\t");
		sb.append(folderID).append("\t")
				.append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
		sb.append(URLEncoder.encode(filePath, "UTF-8"))
				.append("\t");
		if (indexTime == null) {
			sb.append(-1).append("\t");
			LOG.debug("indexTime is null,userName={}"
					+ accountName);
		} else {
			sb.append(indexTime).append("\t");
		}
		sb.append(3)
				.append("\t");
		sb.append(isRead).append("\t");
		sb.append("0\t")
				.append("0\t");
		// Folder id 2 sets the draft column to 1.
		if (folderID == 2) {
			sb.append("1\t");
		} else {
			sb.append("0\t");
		}
		sb.append("0").append("\r\n");
		bw.write(sb.toString());
		bw.flush();
	}
}
