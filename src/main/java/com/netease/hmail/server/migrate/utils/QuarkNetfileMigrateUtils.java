/*
 * Builds a tab-separated UTF-8 index of stored net files from a GBK-encoded list of file paths. It
 * keeps only paths under a "DaTa" folder whose owning account is in a given account list.
 * generateQuarkNetfileMigrateIndex checks its two arguments and that the rsync prefix exists, then
 * gets the accounts from QuarkMailMigrateUtils.createUserNameList using the same path list. It
 * then calls createNetFielMigrateIndex, which parses each line and passes each match to
 * flushNetfileIndex to write one row. checkNetfileFolder walks a directory tree and writes rows
 * through the same row writer, adding the folder only when needNetFolderInfo is set.
 */
package com.netease.hmail.server.migrate.utils;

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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuarkNetfileMigrateUtils {
	private static final Logger LOG = LoggerFactory.getLogger(QuarkNetfileMigrateUtils.class);

	/**
	 * The index is opened relative to the working directory and overwritten on each run.
	 */
	private static final String NETFILE_INDEX_NAME = "netfile.migrate.index";

	private String prefix = null;
	private boolean needNetFolderInfo = false;

	/**
	 * Path part that marks the root of an account's net-file data; the part just before it is
	 * taken as the account name.
	 */
	private static final String NETFILE_FOLDER_NAME = "DaTa";
	
	/**
	 * A line is written only if it contains a "DaTa" path part, the part before it is in
	 * usernames, and the file exists. An error on one line is logged and that line skipped; an
	 * error opening either file is rethrown as RuntimeException.
	 */
	private void createNetFielMigrateIndex(String findpath, List<String> usernames) {
		BufferedReader br = null;;
		BufferedWriter bw = null;
		try{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(findpath)), "GBK"));
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(NETFILE_INDEX_NAME), "UTF-8"));
			String line = null;
			while( (line = br.readLine()) != null){
				try{
					if(!line.contains(NETFILE_FOLDER_NAME)){
						continue;
					}
		
					// For example, "/m/u1/DaTa/a/f.txt" splits to "", "m", "u1", "DaTa", "a",
					// "f.txt".
					String[] args = line.split("/");
					//too few path parts to hold an account
					if(args.length - 3 < 0){
						LOG.info("[no-account-line] {}", line);
						continue;
					}
					int i=0;
					// Finds the first path part exactly equal to "DaTa"; a line that holds it only
					// inside a longer part leaves i at args.length and is skipped below.
					for(i = 0; i< args.length; i++){
						if(args[i].equals(NETFILE_FOLDER_NAME)){
							break;
						}
					}
					
					if(i == args.length){
						continue;
					}
					
					// The account is the part right before "DaTa", "u1" in the example above.
					String user = args[i-1];
					if(!usernames.contains(user)){
						LOG.info("[skip-account] {}", line);
						continue;
					}	
					
					File file = new File(line);
					if(!file.exists()){
						LOG.info("[no-data-file] {}", line);
						continue;
					}
						
					// Takes the folder between the "DaTa" path part and the last slash, e.g.
					// "/m/u1/DaTa/a/b/f.txt" gives "/a/b/".
					int folderStart = 0;
					// Sums each part's length plus its slash up to "DaTa": for
					// "/m/u1/DaTa/a/b/f.txt" that is 1+2+3+5=11, so the substring starts at index
					// 10, the slash after "DaTa", and ends after the last slash.
					for(int j = 0; j <= i; j++){
						folderStart += args[j].length() + 1;
					}
					String netfolder = line.substring(folderStart - 1, line.lastIndexOf("/") + 1);
					flushNetfileIndex(user, file, netfolder, bw);
					bw.flush();
				}catch(Exception e){
					LOG.error("[Line] {}", line);
				}
			}
		}catch(Exception ex){
			LOG.error("{}", ex);
			throw new RuntimeException(ex);
		}finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			// close sits in a finally so it runs even when the final flush throws.
			if(bw != null){
				try {
					try {
						bw.flush();
					} finally {
						bw.close();
					}
				} catch (IOException e) {
					LOG.error("{}", e);
				}
			}
		}
	}
	
	/**
	 * Recursively writes one row per regular file under dataFolder; a path that is not a directory
	 * returns at once. With needNetFolderInfo, the folder is everything after the first "DaTa" in
	 * the absolute path, file name included, e.g. "/x/DaTa/a/f" gives "/a/f".
	 */
	private void checkNetfileFolder(String user, String dataFolder, BufferedWriter bw) throws Exception{
		File folder = new File(dataFolder);
		if(!folder.isDirectory()){
			return;
		}
		
		for (File data : folder.listFiles()) {
			if(data.isDirectory()){
				checkNetfileFolder(user, data.getAbsolutePath(), bw);
			}else{
				if(needNetFolderInfo){
					String filepath = data.getAbsolutePath();
					String netfolder = filepath.substring(filepath.indexOf(NETFILE_FOLDER_NAME) + NETFILE_FOLDER_NAME.length());
					flushNetfileIndex(user, data, netfolder, bw);
				}else{
					flushNetfileIndex(user, data, null, bw);
				}
			}
		}
	}
	
	/**
	 * The row holds user, file name, absolute path and the optional folder, each followed by a
	 * tab, and ends in CRLF. The name and folder are URL-decoded as GBK and then URL-encoded as
	 * UTF-8. A malformed percent sequence throws and propagates to the caller.
	 */
	private void flushNetfileIndex(String user, File netfile, String netfolder, BufferedWriter bw) throws Exception{
		try{
			StringBuilder sb = new StringBuilder();
			sb.append(user).append("\t");
			String fileName = URLDecoder.decode(netfile.getName(), "gbk");
			sb.append(URLEncoder.encode(fileName, "UTF-8")).append("\t");
			sb.append(URLEncoder.encode(netfile.getAbsolutePath(), "UTF-8")).append("\t");		
			//if need netfolder
			if(netfolder != null){
				String folderName = URLDecoder.decode(netfolder, "gbk");
				sb.append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
			}
			sb.append("\r\n");
			bw.write(sb.toString());
			bw.flush();
		}catch(Exception ex){
			throw ex;
		}
 	}
	
	private void init() throws Exception {
	}
	
	/**
	 * The two help lines in Chinese describe the find-output path list and the rsync data
	 * directory down to the school domain level.
	 */
	public void useage(){
		System.out.println("generateQuarkMailMigrateIndex path_to_findlist  rsync_prefix");
		System.out.println("path_to_findlist: find命令获取的文件路径");
		System.out.println("rsync_prefix: 数据rsync目录(到学校域名一级, 如/mnt/fs/1/school.example/)");
	}
	
	/**
	 * Requires exactly two arguments, otherwise prints usage. Failures after the prefix check are
	 * logged, not rethrown.
	 */
	public void generateQuarkNetfileMigrateIndex(String[] args){
		if(args.length != 2){
			useage();
			return ;
		}
		String findpath = args[0];
		prefix = args[1];
		if(!new File(prefix).exists()){
			LOG.error("rsync directory is not exists! path={}", prefix);
			return ;
		}
		
		try{
			init();		
			// Accounts are derived from the same find output that is indexed next.
			List<String> accounts = QuarkMailMigrateUtils.createUserNameList(findpath);
			LOG.info("detect user account success,  file={}, account_size={}", "user.name.list", accounts.size());
			createNetFielMigrateIndex(findpath, accounts);
			LOG.info("create netfile index success, file={}", NETFILE_INDEX_NAME);
		}catch(Exception e){
			LOG.error("{}", e);
		}
	}
	
	public static void main(String[] args){
		new QuarkNetfileMigrateUtils().generateQuarkNetfileMigrateIndex(args); 
	}
}
