/*
 * Static helpers that read and write plain-text maps and line lists, list directory entries, turn
 * message files into index records and write them as tab-separated lines, and convert IMAP-style
 * folder names into plain names. readAllEmls builds MailIndexRecord objects from the files that
 * listFiles finds, and the flushMailIndex overloads write such records to a caller-owned
 * BufferedWriter, flushing after each line. converFolderName and decodeByUtf7 both read the
 * '&...-' encoded form of folder names, each with its own charset handling. The only shared state
 * is folderNameList, filled once by the static block.
 */
package com.netease.hmail.server.migrate.utils.tool;

import com.netease.hmail.common.utils.StringUtils;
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
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tool {
	public static final Logger LOG = LoggerFactory.getLogger(Tool.class);  
	/**
	 * Filled by the static block; processFolderName only checks membership in it to decide whether
	 * to log.
	 */
	public static List<String> folderNameList=null;
	static{
		folderNameList = new ArrayList<String>();
		folderNameList.add("Sent");
		folderNameList.add("Deleted");
		folderNameList.add("");
	}
	/**
	 * Reads alias.txt from the working directory as UTF-8 and splits each non-blank line on
	 * whitespace. A single token maps to itself; otherwise the second token is the key and the
	 * first the value, so "alice bob" yields bob -> alice. Tokens after the second are ignored,
	 * and a later duplicate key overwrites an earlier one.
	 */
	public static Map<String,String> readAccount2Alias()throws Exception{
		Map<String,String> map = new HashMap<String,String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("alias.txt")),"UTF-8"));
		String line = null;
		while ((line =br.readLine())!=null){
			if ("".equals(line.trim()))
				continue;
			String[] arr = line.split("\\s+");
			if (arr.length==1){
				map.put(arr[0], arr[0]);
			}else{
				map.put(arr[1], arr[0]);
			}
		}
		System.out.println("user count: "+map.size());
		br.close();
		return map;
	}
	/**
	 * Copies mail.index to mail.index.out, replacing the first field with its alias value and
	 * rejoining the other fields with single spaces: with bob -> alice, "bob 0 2 x" becomes "alice
	 * 0 2 x". Lines whose first field has no alias are reported and left out.
	 */
	public static void replaceMailIndex()throws Exception{
		Map<String,String> map = readAccount2Alias();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("mail.index")),"UTF-8"));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("mail.index.out"),"UTF-8"));
		String line = null;
		while ((line=br.readLine())!=null){
			String[] arr = line.split("\\s+");
			StringBuilder sb = new StringBuilder();
			String newUser = map.get(arr[0]);
			if (newUser == null){
				System.out.println("found no new user name: "+arr[0]);
				continue;
			}
			sb.append(newUser);
			for (int i=1;i<arr.length;i++){
				sb.append(" "+arr[i]);
			}
			sb.append("\n");
			bw.append(sb.toString());
		}
		bw.close();
		br.close();
	}
	/**
	 * Writes one line of twelve tab-separated fields ending in CRLF: account, 0, folder id, folder
	 * name, file path, index time, then 3, 1, 0, 0, a flag that is 1 only when folderID is 2, and
	 * a final 0.
	 */
	public static void flushMailIndex(String accountName, int folderID,
			String folderName, String filePath, String indexTime,
			BufferedWriter bw,boolean encodeFolder,boolean encodeFilePath) throws IOException{
		StringBuilder sb = new StringBuilder();
		sb.append(accountName).append("\t0\t");
		sb.append(folderID).append("\t");
		// The literal name "NULL" is written unchanged even when encoding is requested; other
		// names are URL-encoded, so a space becomes '+'.
		if (encodeFolder&&!"NULL".equals(folderName)){
			sb.append(URLEncoder.encode(folderName,"UTF-8")).append("\t");
		}else{
			sb.append(folderName).append("\t");
		}
		if (encodeFilePath){
			sb.append(URLEncoder.encode(filePath,"UTF-8")).append("\t");
		}else{
			sb.append(filePath).append("\t");
		}
		// A null index time is written as -1.
		if (indexTime == null){
			sb.append(-1).append("\t");
		}else{
			sb.append(indexTime).append("\t");
		}
		sb.append(3).append("\t");
		sb.append(1).append("\t");
		sb.append("0\t0\t");
		if (folderID == 2){
			sb.append("1\t");
		}else{
			sb.append("0\t");
		}
		sb.append("0").append("\r\n");
		bw.write(sb.toString());
		// Each line reaches the underlying stream before the method returns; the caller still owns
		// the writer and must close it.
		bw.flush();
	}
	/**
	 * The long time is turned into a string here, so the null-time branch of the main overload is
	 * never reached from this path.
	 */
	public static void flushMailIndex(MailIndexRecord record,BufferedWriter bw,boolean encodeFolder,boolean encodeFilePath) throws IOException {
		flushMailIndex(record.getAccountName(),record.getFolderID(),
				record.getFolderName(),record.getFilePath(),
				Long.toString(record.getIndexTime()),bw,encodeFolder,encodeFilePath);
	}
	/**
	 * Writes the record only when its index time lies in [start, end): with start 100 and end 200,
	 * times 100 and 199 are written, 200 is not. Other records are skipped without notice.
	 */
	public static void flushMailIndex(MailIndexRecord record,long start,long end,BufferedWriter bw,boolean encodeFolder,boolean encodeFilePath) throws IOException {
		if (record.getIndexTime()>=start&&record.getIndexTime()<end){
			flushMailIndex(record.getAccountName(),record.getFolderID(),
					record.getFolderName(),record.getFilePath(),
					Long.toString(record.getIndexTime()),bw,encodeFolder,encodeFilePath);
		}	
	}
	/**
	 * Writes the account, then the URL-encoded file name and path, then the optional fields, each
	 * followed by a tab, and ends with CRLF. A null netfolder or a time of -1 drops that field
	 * entirely, so later fields shift left and the column count varies.
	 */
	public static void flushDiskIndex(String accName, String fileName,
			String filePath, String netfolder,long createtime,long modifytime, BufferedWriter bw)throws Exception{
		try{
			StringBuilder sb = new StringBuilder();
			sb.append(accName).append("\t");
			sb.append(URLEncoder.encode(fileName,"UTF-8")).append("\t");
			sb.append(URLEncoder.encode(filePath,"UTF-8")).append("\t");
			if (netfolder != null)
				sb.append(URLEncoder.encode(netfolder,"UTF-8")).append("\t");
			if (createtime != -1)
				sb.append(createtime).append("\t");
			if (modifytime != -1)
				sb.append(modifytime).append("\t");
			sb.append("\r\n");
			bw.write(sb.toString());
			bw.flush();
		}catch (Exception ex){
			throw ex;
		}	
	}
	public static void flushDiskIndex(DiskIndexRecord record, BufferedWriter bw)throws Exception {
		flushDiskIndex(record.getAccountName(),record.getFileName(),
				record.getFilePath(),record.getFolderName(),record.getCreateTime(),record.getModifyTime() ,bw);
	}
	/**
	 * Returns the absolute paths of the direct subdirectories, in whatever order File.listFiles
	 * yields. A missing or non-directory rootPath makes listFiles return null, which gives an
	 * empty list and a console message.
	 */
	public static List<String> listDirs(String rootPath){
		File rootDir = new File(rootPath);
		List<String> list = new ArrayList<String>();
		File[] files = rootDir.listFiles();
		if (files != null){
			for (File file : rootDir.listFiles()){
				if (file.isDirectory()){
					list.add(file.getAbsolutePath());
				}
			}
		}else{
			System.out.println("rootPath listFiles is null: "+rootPath);
		}
		return list;
	}
	/**
	 * Like listDirs but keeps regular files only.
	 */
	public static List<String> listFiles(String rootPath){
		File rootDir = new File(rootPath);
		List<String> list = new ArrayList<String>();
		File[] files = rootDir.listFiles();
		if (files != null){
			for (File file : rootDir.listFiles()){
				if (file.isFile()){
					list.add(file.getAbsolutePath());
				}
			}
		}else{
			System.out.println("rootPath listFiles is null: "+rootPath);
		}
		return list;
	}
	/**
	 * excludeFileNames is matched against bare file names, not full paths. Each file's
	 * last-modified time in milliseconds is passed to the record factory.
	 */
	public static List<MailIndexRecord> readAllEmls(String dir,String accountName,int fid,String folerName,List<String> excludeFileNames)throws Exception {
		List<String> emlPaths = listFiles(dir);
		List<MailIndexRecord> result = new ArrayList<MailIndexRecord>();
		for (String eml : emlPaths){
			File file = new File(eml);
			if (excludeFileNames.contains(file.getName())){
				continue;
			}
			// folder ids below 100 are system folders
			if (fid < 100){
				// System records carry the numeric id; custom records carry folerName instead.
				result.add(MailIndexRecord.createSystemRecord(accountName, fid, eml, file.lastModified()));
			}else{
				result.add(MailIndexRecord.createCustomRecord(accountName, folerName, eml, file.lastModified()));
			}
		}
		return result;
	}
	public static List<MailIndexRecord> readAllEmls(String dir,String accountName,int fid,String folerName)throws Exception {
		List<String> emlPaths = listFiles(dir);
		List<MailIndexRecord> result = new ArrayList<MailIndexRecord>();
		for (String eml : emlPaths){
			File file = new File(eml);
			if (fid < 100){
				result.add(MailIndexRecord.createSystemRecord(accountName, fid, eml, file.lastModified()));
			}else{
				result.add(MailIndexRecord.createCustomRecord(accountName, folerName, eml, file.lastModified()));
			}
		}
		return result;
	}
	/**
	 * seperator is a regular expression, so a literal "|" must be passed as "\\|". Only the first
	 * two pieces are kept: with "=", the line "a=b=c" maps a to b. Lines with fewer than two
	 * pieces are dropped, and later duplicate keys win.
	 */
	public static Map<String,String> readMap(String filePath,String seperator,String coding)throws Exception{
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath)),coding));
		String line = null;
		Map<String,String> map = new HashMap<String,String>();
		while ((line =br.readLine())!=null){
			String[] arr = line.split(seperator);
			if (arr.length>=2){
				map.put(arr[0], arr[1]);
			}
		}
		br.close();
		return map;
		
	}
	/**
	 * "utf8" is an accepted Java alias for UTF-8.
	 */
	public static Map<String,String> readMap(String filePath,String seperator)throws Exception{
		return readMap(filePath,seperator,"utf8");
		
	}
	/**
	 * Writes key TAB value with LF endings in the map's iteration order; readMap with "\t" reads
	 * it back as long as keys and values contain no tab.
	 */
	public static void writeMap(Map<String,String> map,String filePath) throws Exception{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath),"utf8"));
		for (Map.Entry<String, String> entry : map.entrySet()){
			bw.write(entry.getKey()+"\t"+entry.getValue()+"\n");
		}
		bw.close();
	}
	/**
	 * Keeps every line, blank ones included; readLine strips the line terminators.
	 */
	public static List<String> readList(String filePath,String coding)throws Exception{
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath)),coding));
		String line = null;
		List<String> list = new ArrayList<String>();
		while ((line = br.readLine())!=null){
			list.add(line);
		}
		br.close();
		return list;

	}
	public static List<String> readList(String filePath)throws Exception{
		return readList(filePath,"utf8");

	}
	public static void writeList(List<String> list,String filePath) throws Exception{
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath),"utf8"));
		for (String item : list){
			bw.write(item+"\n");
		}
		bw.close();
	}
	/**
	 * seperator is a regex: "INBOX.a.b" with "\\." gives "b". For "a.b." the result is also "b",
	 * because split drops trailing empty strings.
	 */
	public static String getFolderLastName(String folderName,String seperator){
		String[] temp = folderName.split(seperator);
		return temp[temp.length-1];
	}
	/**
	 * The input is taken as US-ASCII bytes and decoded through a fresh ImapUTF7 charset on each
	 * call.
	 */
	public static String decodeByUtf7(String encodedString) throws UnsupportedEncodingException{
			Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[0]);
			CharBuffer result = imapUTF7.decode(ByteBuffer.wrap(encodedString.getBytes("US-ASCII")));
			return result.toString();
	}
	public static String encodeByUtf7(String str) throws UnsupportedEncodingException{
		Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[0]);
		ByteBuffer bb = imapUTF7.encode(str);	
		// The encoded length is the buffer's limit; the backing array can be longer, so only bytes
		// up to the limit are copied.
		byte[] content = new byte[bb.limit()];
		System.arraycopy(bb.array(), 0, content, 0, content.length);
		return new String(content,"US-ASCII");
	}
	/**
	 * Characters outside an '&'...'-' run are copied as they are. Inside a run they are collected,
	 * and on '-' they are decoded by decodeByBase64. A run with no closing '-' is dropped.
	 * Afterwards a leading ".USER." is removed and all whitespace is stripped, so ".USER.my box"
	 * becomes "mybox".
	 */
	public static String converFolderName(String orginFolderName) throws UnsupportedEncodingException{
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = null;
		boolean decoding = false;
		// text between '&' and '-' is modified base64 (',' stands for '/')
		for (int i=0;i<orginFolderName.length();i++){
			char c = orginFolderName.charAt(i);
			if (c == '&'){
				temp = new StringBuilder();
				decoding = true;
				continue;
			}else if ( c == '-'&&decoding){
				// An empty run, "&-", stands for a literal '&'.
				String s = temp.length() == 0 ? "&" : decodeByBase64(temp.toString().replaceAll(",", "/"));
				sb.append(s);
				decoding = false;
				continue;
			}else if ( decoding){
				temp.append(c);
			}else {
				sb.append(c);
			}
		}
		String s = sb.toString();
		if (s.startsWith(".USER.")){
			s = s.substring(".USER.".length());
		}
		LOG.info("user custom folder final:{}",s);
		LOG.info("user custom folder final: {}",orginFolderName);
		return s.replaceAll("\\s+", "");
	}
	/**
	 * The base64 bytes are first read as UTF-16BE. The ISO-8859-1 step then maps each char up to
	 * 0xFF to one byte and any other char to '?', and those bytes are read as GBK.
	 */
	public static String decodeByBase64(String encodedString) throws UnsupportedEncodingException{
		byte[] bs = Base64.decodeBase64(encodedString);
		String name = new String(bs,"UTF-16BE");
		return new String(name.getBytes("ISO-8859-1"),"GBK");
	}
	/**
	 * The caller must close the returned connection.
	 */
	public static Connection getConnection(String url,String user,String password) throws SQLException{
		return DriverManager.getConnection(url, user, password);
	}
	/**
	 * Runs sql with no parameters. The result is null when the statement produces an update count
	 * instead of rows. The statement stays open until it is closed through the result set or the
	 * connection.
	 */
	public static ResultSet getResultSet(Connection conn, String sql) throws SQLException{
		PreparedStatement preparedStatement = conn.prepareStatement(sql);
		preparedStatement.execute();
		return preparedStatement.getResultSet();
	}
	/**
	 * Null or empty names are returned unchanged. Otherwise every char that is not an ideograph in
	 * U+4E00–U+9FA5, a word character or '-' is removed, so "a b(1)" becomes "ab1". The change is
	 * logged when anything was removed or the name is in folderNameList.
	 */
	public static String processFolderName(String name){
		if (StringUtils.isEmpty(name))
			return name;
		String reg = "[^\u4E00-\u9FA5\\w\\d_-]";
		String name2 = name.replaceAll(reg, "");
		if (!name.equals(name2)||folderNameList.contains(name)){
			LOG.info("not correct folder, orginal folder: {}, new folder: {}",name,name2);
		}
		return name2;		
	}
	/**
	 * Prints sample conversions, then runs replaceMailIndex, which needs alias.txt and mail.index
	 * in the working directory.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println(decodeByUtf7("&TxqLrpAad+U-"));
		System.out.println(encodeByUtf7("石油 信息中心"));
		System.out.println("&TxqLrpAad%aU-".replaceAll("%a", "+"));
		System.out.println(processFolderName("中国aaa()%"));

		replaceMailIndex();
	}
}
