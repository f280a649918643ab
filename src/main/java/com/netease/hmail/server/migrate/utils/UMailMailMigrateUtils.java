/*
 * Builds a mail index for import from a list of stored message file paths. generate sets the list
 * file name and runs parseFindFile, which keeps lines under the fixed storage prefix that end in a
 * message file name. It then takes the account and target folder from the path segments and
 * appends one tab-separated record per mail to mail.index through flushMailIndex.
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
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UMailMailMigrateUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(UMailMailMigrateUtils.class);
		
	private String findFile = "find.list";
	
	private static final String MAIL_INDEX_FILE = "mail.index";
	
	/**
	 * Maps source folder directory names to target folder ids; a folder segment not listed here is
	 * stored under id 120 with its own name.
	 */
	private static Map<String, Integer> folderMapping = null;
	
	static {
		folderMapping = new HashMap<String, Integer>();
		folderMapping.put("Sent Items.IMAP", 3);
		folderMapping.put("Deleted Items.IMAP", 4);
		folderMapping.put("Drafts.IMAP", 2);		
		folderMapping.put("&X4Flhw-.IMAP", 121);
		folderMapping.put("&X3GJxk9cTho-.IMAP", 122);
	}
	
	private String prefix = "/mnt/fs/1/203.0.113.10/customer.example/";
	
	private void parseFindFile() {
		BufferedReader br = null;
		BufferedWriter bw = null;
		
		try {
			br = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File(findFile)), "UTF-8"));
			// The index is opened in append mode, so running again adds records after those
			// already written.
			bw = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(
							new File(MAIL_INDEX_FILE), true), "UTF-8"));
			
			String line = null;
			
			// The whole line must end in md, one or more digits, any single character and msg.
			Pattern pattern = Pattern.compile(".*md[0-9]+.msg$");
			
			while((line = br.readLine()) != null) {
				try {
					if(!line.contains(this.prefix)) {
						LOG.info("[Not-Contain_Prefix] {}", line);
						continue;
					}					
										
					// match md..."  
					Matcher matcher = pattern.matcher(line);					
					if(!matcher.matches()) {
						LOG.info("[NO-Match] {}", line);
						continue;
					}
					
					// Segments after the prefix are account, folder and file; a path with fewer
					// than three segments keeps folder 1 and the literal name null. Example:
					// prefix plus user1/Drafts.IMAP/md12.msg gives account user1 and folder 2, and
					// the name stays null because only ids 121 and 122 get names.
					String mailinfo = line.substring(this.prefix.length());
					String[] args = mailinfo.split("/");
					
					String account = args[0]; 
					Integer folderId = 1;
					String folderName = "null";
					
					if(args.length >= 3) {
						folderId = folderMapping.get(args[1]);
						if(folderId == null) {
							//default store to customer folder.
							folderName = args[1];
							folderId = 120;
						} else {
							if(folderId == 121) {
								folderName = "征文";
							} else if(folderId == 122) {
								folderName = "影视作业";
							}
						}
					}
					
					flushMailIndex(account, folderId, folderName, line, bw);
				} catch(IOException e) {
					// An IOException is rethrown so the outer catch ends the whole run, while any
					// other per-line error only skips that line.
					throw e;
				} catch(Exception e) {
					LOG.warn("[Line-err] {}", line);
				}
			}
		} catch(Exception ex) {
			LOG.error("{}", ex);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(IOException e) {
				}
			}
			
			if(bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch(IOException e) {
				}
			}
		}
	}
	
	/**
	 * Writes one record of 12 tab-separated fields ending in CRLF, folder name and path
	 * URL-encoded. All fields except account, folder, name, path and the draft flag are the same
	 * for every mail.
	 */
	private void flushMailIndex(String accountName, int folderID, String folderName, String filePath,
			BufferedWriter bw) throws IOException {
		// accountName folderID	customerFolderId folderName filepath	large_mail
		// contype deleted unread sendstatus draft mailbox
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(accountName).append("\t0\t");
		sb.append(folderID).append("\t").append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
		sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
		sb.append(-1).append("\t").append(3).append("\t");
		sb.append(1).append("\t");
		sb.append("0\t0\t");
		
		if(folderID == 2) {
			//drafts
			sb.append("1\t");
		} else {
			sb.append("0\t");
		}
		
		//mailbox_id
		sb.append("0").append("\r\n");
		
		bw.write(sb.toString());
		// Flushing after each record keeps records already written on disk if a later line aborts
		// the run.
		bw.flush();
	}
	
	public void generate(String[] args) {
		// The list file name is fixed here and the arguments are not read.
		findFile = "customer.example.msg.list";
		parseFindFile();
	}

	public static void main(String[] args) {
		new UMailMailMigrateUtils().generate(args);
	}
	
}
