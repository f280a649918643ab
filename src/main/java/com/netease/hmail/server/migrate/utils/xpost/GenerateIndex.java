/*
 * Builds three index files for a set of migrating accounts: contacts as JSON lines, mail messages,
 * and network-disk files as tab-separated lines. executeExport first calls initUserMap, which
 * reads id_name.txt, a user CSV and maildir.txt under currentPath and maps each selected username
 * to an Item holding its basedir. The three export methods then use that map, and the mail and
 * disk exports walk each user's basedir under baseDir. Users whose basedir stays null are skipped
 * by those two exports but not by the contact export. Every output file is written as UTF-8 with
 * CRLF line ends.
 */
package com.netease.hmail.server.migrate.utils.xpost;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.contacts.EYouContact;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateIndex {
	private static final Logger LOG = LoggerFactory  
            .getLogger(GenerateIndex.class);
	/**邮件文件夹对应的 fid**/
	private static final Map<String,Integer> folderId = new HashMap<String, Integer>();
	/**需要排除的邮件文件夹**/
	private static final Map<String,Integer> excludeFolderId = new HashMap<String, Integer>();
	
	/**
	 * Directory for every input list and output index; baseDir is joined directly to each user's
	 * basedir string.
	 */
	private static String currentPath = "/home/hmail/campus/school/";
	private static String baseDir = "/data/2/203.0.113.10/0";
	
	static{
		folderId.put("cur", 1);
		folderId.put("new", 1);
		folderId.put(".draft", 2);
		folderId.put(".sent", 3);
		folderId.put(".dustbin", 4);
		folderId.put(".spam", 5);
		
		excludeFolderId.put(".papers", 0);
		excludeFolderId.put(".info", 0);
		
	}
	/**
	 * 
	 * 有参数时导出学生，否则导出老师
	 */
	public static void main(String[] args) throws Exception{
		LOG.info("encoding:{}",System.getProperty("file.encoding"));
		// Any argument, whatever its value, selects the student export.
		if(args.length >= 1){
			executeExport("student");
		}else{
			executeExport("teacher");
		}
		
	}
	/**
	 * initUserMap must run first because every export reads its map; e.g. "student" reads
	 * student.csv and writes index.contact.student, index.mail.student and index.net.student,
	 * overwriting old files.
	 */
	public static void executeExport(String pathName) throws Exception{
		Map<String,Item> userMap = initUserMap(pathName+".csv");
		exportContact(userMap,"index.contact." + pathName);
		exportMail(userMap,"index.mail."+pathName);
		exportNetDisk(userMap,"index.net."+pathName);
	}
	
	/**
	 * 导出每个用户的网盘文件索引信息
	 * @param userMap
	 * @throws Exception
	 */
	public static void exportNetDisk(Map<String,Item> userMap,String exportNetIndex) throws Exception{
		BufferedWriter  bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath+exportNetIndex),"UTF-8"));;
		
		for(Map.Entry<String, Item> entry:userMap.entrySet()){
			String account = entry.getKey();
			if(entry.getValue().basedir == null) continue;
			File rootDir = new File(baseDir+entry.getValue().basedir+"/files/");
			recurseDir(account,rootDir,"/",bw);
		}
		bw.close();
	}
	/**
	 * Depth-first walk in which parent is the virtual folder path, starting at "/" and growing per
	 * subdirectory, so a file in files/docs/a/ gets folder "/docs/a/"; hidden files and hidden
	 * directories are skipped with everything below them.
	 */
	private static void recurseDir(String account, File currentDir,String parent,BufferedWriter bw) throws Exception {
		if(currentDir == null || !currentDir.exists()){
			LOG.warn("netdisk dir not exists.{}",currentDir);
			return;
		}
		File[] all = currentDir.listFiles();
		if (all.length <= 0) { // 空文件夹
			return; 
		}
		for (File f : all) { 
			if(f.isHidden()){
				LOG.info("hidden file:{}",f.getAbsoluteFile());
				continue;
			}
			if (f.isDirectory()) { 
				recurseDir(account,f,parent+f.getName()+"/",bw);
			} else {
				// Only files below a subdirectory of files/ are logged as custom folders.
				if(!parent.equals("/")){
					LOG.info("netdisk custom dir: {}, parent:{}, current:{}", account,parent,currentDir.getName());
				}
				String filename = f.getName();
				String netfolderpath =  parent;
				String filepath = f.getAbsolutePath();
				
				String encoded = URLEncoder.encode(filepath, "UTF-8");
				File netfile = new File(URLDecoder.decode(encoded, "UTF-8"));
				
				LOG.info("encoded is exist:{}, {}, {}",netfile.exists(),new File(filepath).exists(),URLDecoder.decode(encoded, "UTF-8"));
				// Both times come from lastModified, written as epoch milliseconds, so creation
				// time always equals modification time here.
				String createtime = new Long(f.lastModified()).toString();
				String modifytime = new Long(f.lastModified()).toString();
				LOG.info("netfile:{}, {}, {}, {}",filename, filepath, netfolderpath, account);
				flushNetDiskIndex(account,filename, filepath, netfolderpath, createtime, modifytime,bw);
			}
		} 
		return ; 
	}
	/**
	 * 输出网盘文件索引
	 * @param accName
	 * @param fileName
	 * @param filePath
	 * @param netfolder
	 * @param createtime
	 * @param modifytime
	 * @param bw
	 * @throws Exception
	 */
	private static void flushNetDiskIndex(String accName,String fileName,String filePath,String netfolder,String createtime,String modifytime,BufferedWriter bw) throws Exception{
		// Writes account, then the URL-encoded name, path and folder, then the times, each
		// followed by a tab; a null optional field is dropped entirely, which shifts the later
		// columns left. Flushing per line keeps earlier lines on disk if a later file throws.
		try{
			StringBuilder sb = new StringBuilder();
			sb.append(accName).append("\t");
			sb.append(URLEncoder.encode(fileName, "UTF-8")).append("\t");
			sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
			if (netfolder != null)
				sb.append(URLEncoder.encode(netfolder, "UTF-8")).append("\t");
			if (createtime != null)
				sb.append(createtime).append("\t");
			if (modifytime != null)
				sb.append(modifytime).append("\t");
			sb.append("\r\n");
			bw.write(sb.toString());
			bw.flush();
		}catch (Exception ex){
			throw ex;
		}
	}
	/**
	 * 导出通讯录信息
	 * @param userMap
	 * @throws Exception 
	 */
	public static void exportContact(Map<String,Item> userMap,String exportPath) throws Exception{
		// Reads pipe-separated contacts.txt, keeps lines with exactly ten fields whose first field
		// is a selected account, collects them in memory, then writes them all at the end; the
		// literal \N marks a missing value, and fields 6, 8 and 9 are never read.
		Set<String> uidSet = userMap.keySet();
		String mailsPath = currentPath+"contacts.txt";
		List<EYouContact> contacts = new LinkedList<EYouContact>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mailsPath),"utf-8"));
		String line = null;
		while ((line = br.readLine()) != null) {
			// The negative limit keeps trailing empty strings, so a line whose last fields are
			// empty still has 10 parts.
			String[] arr = line.split("\\|", -1);
			if(arr.length != 10){
				LOG.warn("not a valid contact: {}",line);
				continue;
			}
			if(!uidSet.contains(arr[0])) continue;
			EYouContact contact = new EYouContact();
			contact.setAccount(arr[0]);
			contact.setContactName(arr[3]);
			// A group of \N, blank or "all" drops the whole row, with only non-"all" values
			// logged; "default" keeps the row but adds no group.
			if(!"\\N".equals(arr[2]) && !"".equals(arr[2].trim()) && !"all".equals(arr[2].trim())){
				if(!"default".equals(arr[2].trim()))
					contact.addContactGroups(arr[2]);
				if(!"\\N".equals(arr[1]) && !"".equals(arr[1])){
					String email = arr[1];
					if(arr[1].endsWith(";")){
						email = arr[1].substring(0,arr[1].length()-1);
					}
					contact.addContactElement("ei", email.trim());
				}
				if(!"\\N".equals(arr[4]) && !"".equals(arr[4])){
					contact.addContactElement("ci", arr[4].trim().trim());
				}
				if(!"\\N".equals(arr[5]) && !"".equals(arr[5])){
					contact.addContactElement("tm", arr[5].trim().trim());
				}
				if(!"\\N".equals(arr[7]) && !"".equals(arr[7])){
					contact.addContactElement("iq", arr[7].trim().trim());
				}
				contacts.add(contact);
			}else{
				if(!"all".equals(arr[2].trim()))
					LOG.warn("not a valid group,{}",arr[2]);
			}
			
		}
		br.close();
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath+exportPath),"UTF-8"));
		flushContactInfo(bw,contacts);
		bw.close();
		
	}
	/**
	 * Writes one fastjson object per line; the finally block flushes even when a write fails, and
	 * closing is left to the caller.
	 */
	private static void flushContactInfo(BufferedWriter bw,List<EYouContact> contacts)
			throws Exception {
		if (bw == null){
			LOG.warn("writer is not init.");
			return;
		}
		try{
			for (EYouContact contact:contacts) {
				bw.write(JSON.toJSONString(contact));
				bw.write("\r\n");
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			bw.flush();
		}
	}
	/*初始化用户名map 并 初始化用户对应的base目录*/
	private static Map<String,Item> initUserMap(String importFile) throws Exception{
		//读入userId,用户名映射
		Map<String,String> idToName = new HashMap<String, String>();
		Map<String,String> nameToId = new HashMap<String, String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(currentPath+"id_name.txt"))));
		String line = null;
		while((line = br.readLine()) != null){
			// Each line is a whitespace-separated id then name; a repeated id or name overwrites
			// the earlier entry.
			String[] arr = line.split("\\s+");
			if(arr.length >= 2){
				idToName.put(arr[0], arr[1]);
				nameToId.put(arr[1], arr[0]);
			}else{
				LOG.warn("init id_name.txt: line format not correct:{}",line);
			}
		}
		br.close();
		
		//读取当前迁移用户
		String mailsPath = currentPath+importFile;
		Map<String,Item> map = new HashMap<String, Item>();
		br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
		line = null;
		while((line = br.readLine()) != null){
			// Only the first comma field, the username, is used, but a line needs at least three
			// fields; the user is kept only if it appears as a name in id_name.txt.
			String[] arr = line.split(",");
			if(arr.length >= 3){
				if(idToName.values().contains(arr[0])){
					Item item = new Item();
					map.put(arr[0], item);
				}else{
					LOG.warn("mysql not contains username{}",arr[0]);
				}
			}else{
				LOG.warn("initUserMap: line format not correct:{}",line);
			}
		}
		br.close();
		LOG.info("all user count:{}",map.keySet().size());
		
		String maildirPath = currentPath+"maildir.txt";
		Map<String,String> maildirMap = new HashMap<String, String>();
		br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(maildirPath))));
		line = null;
		while((line = br.readLine()) != null){
			// The sixth slash segment is the user id, e.g. "/a/b/c/d/42" splits to "", a, b, c, d,
			// 42, giving "42"; non-numeric or int-overflowing ids are skipped.
			String[] arr = line.split("/");
			if(arr.length >= 6){
				String userid = arr[5];
				//判断是否是全数字，即userid
				try{
					Integer.parseInt(userid);
				}catch(Exception exception){
					LOG.warn("uid = {}", userid);
					continue;
				}
				String username = idToName.get(userid);
				if(username != null){
					Item item = map.get(username);
					if(item != null){
						// Drops the first character, so the example becomes "a/b/c/d/42"; when
						// several lines match one user, the last one wins.
						item.basedir = line.substring(1);
						maildirMap.put(userid,line.substring(1));
					}
				}else{
					LOG.warn("id_name.txt not contains userid:{}",userid);
				}
			}else{
				LOG.warn("initMaildirMap: line format not correct:{}",line);
			}
		}
		br.close();
		LOG.info("all maildir count:{}",maildirMap.keySet().size());
		return map;
	}
	/**
	 * 导出每个用户的邮件
	 * @param userMap
	 * @throws Exception 
	 */
	public static void exportMail(Map<String,Item> userMap,String exportMailIndex) throws Exception{
		BufferedWriter  bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentPath+exportMailIndex),"UTF-8"));;
		File temp = null;
		for(Map.Entry<String, Item> entry:userMap.entrySet()){
			if(entry.getValue().basedir == null) continue;
			temp = new File(baseDir+entry.getValue().basedir+"/maildir");
			if(!temp.exists()){
				LOG.warn("path maildir not exist:{}",temp);
				continue;
			}
			File files[] = temp.listFiles();
			for(File f:files){
				if(f.isDirectory()){
					String name =f.getName();
					Integer fid = null;
					String folerName = null;
					if(folderId.containsKey(name)){
						fid = folderId.get(name);
						folerName = "NULL";
					}else{
						// E.g. ".work" becomes folder "work" with fid 101, "tmp" is logged and
						// skipped, and ".info" is skipped silently.
						if(name.startsWith(".") && !excludeFolderId.containsKey(name)){
							folerName = name.substring(1);
							LOG.warn("new mail custom dir: {}, {}, {}", folerName,f.getAbsoluteFile(),entry.getKey());
							fid = 101;
						}else if(!excludeFolderId.containsKey(name)){
							LOG.warn("exclude mail dir: {}",f.getAbsolutePath());
							continue;
						}else{
							continue;
						}
						
					}
					if(name.equals("cur") || name.equals("new")){
						readFiles(f.getAbsolutePath(),entry.getKey(),fid,folerName,bw);
					}else{
						readFiles(f.getAbsolutePath()+"/cur/",entry.getKey(),fid,folerName,bw);
						readFiles(f.getAbsolutePath()+"/new/",entry.getKey(),fid,folerName,bw);
					}
					
				}
			}
		}
		bw.close();
	}
	/**
	 * Indexes only regular files directly inside path, not recursively, skipping md.cache; a
	 * missing directory returns without writing anything.
	 */
	private static void readFiles(String path, String account,int fid,String folerName, BufferedWriter bw) throws Exception {
		File searchFile = new File(path);
		if(!searchFile.exists()) return;
		File mails[] = searchFile.listFiles();
		for(File m:mails){
			if(m.isFile()){
				String fname = m.getName();
				if(fname.equals("md.cache")){
					continue;
				}
				flushMailIndex(account,fid, folerName,m.getAbsolutePath(), new Long(m.lastModified()).toString(),bw);
			}
		}
	}
	/**
	 * 输出邮件索引 (folder name and path URL-encoded)
	 * @param accountName
	 * @param folderID
	 * @param folderName
	 * @param filePath
	 * @param indexTime
	 * @param bw
	 * @throws IOException
	 */
	private static void flushMailIndex(String accountName,int folderID, String folderName, String filePath, String indexTime,BufferedWriter bw) throws IOException{
		// Writes twelve tab-separated columns: account, 0, fid, encoded folder name, encoded path,
		// index time or -1, 3, 1, 0, 0, a draft flag that is 1 only for fid 2, and a final 0 with
		// no trailing tab.
		StringBuilder sb = new StringBuilder();
		sb.append(accountName).append("\t").append(0).append("\t");
		sb.append(folderID).append("\t").append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
		sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
		if (indexTime == null){
			sb.append(-1).append("\t"	);
			LOG.debug("indexTime is null,userName={}", accountName);
		}
		else{
			sb.append(indexTime).append("\t");
		}
		sb.append(3).append("\t");
		sb.append(1).append("\t");
		sb.append(0).append("\t").append(0).append("\t");
		if (folderID == 2){
			sb.append(1).append("\t"); //草稿箱
		}else{
			sb.append(0).append("\t");
		}
		sb.append(0).append("\r\n");
		bw.write(sb.toString());
		bw.flush();
	}
}
