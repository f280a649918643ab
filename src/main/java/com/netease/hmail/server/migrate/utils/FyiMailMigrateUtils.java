/*
 * Builds a tab-separated mail index for migrating one domain's mailboxes, from a file of paths
 * (one per line, as a find command prints) and the binary index files under each account
 * directory. generateNetFileIndex stores the arguments in instance fields. getAccountList then
 * collects account/directory pairs and, in delta mode, the delta mail paths. It runs
 * parseSysFolderIndex and then parseFoldersIndex, and both append rows through flushMailIndex to
 * mail.index.<domain>. findNotInIndex then reads that file back, finds listed mail files that no
 * row covers, and writes rows for them to mail.not.index.<domain>.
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
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FyiMailMigrateUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(FyiMailMigrateUtils.class);
	private static final Logger SUCCESS_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.SUCCESS");

	/**
	 * File names of the five system folder index files in each account's index directory;
	 * getFodlerID maps each one to the folder id that is written out.
	 */
	private static final String INBOX_INDEX = "000000001";
	private static final String SEND_INDEX = "000000002";
	private static final String DRAFT_INDEX = "000000003";
	private static final String TRASHBOX_INDEX = "000000004";
	private static final String SPAM_INDEX = "000000005";
	/**
	 * getAccountList expects the account at index INDEX_LENGTH - 1, that is 10, of a slash-split
	 * path, so a line needs at least 11 segments.
	 */
	private static final int INDEX_LENGTH = 11;
	private static final String[] SYS_INDX = {INBOX_INDEX, SEND_INDEX, DRAFT_INDEX, TRASHBOX_INDEX, SPAM_INDEX}; 
	
	/**
	 * Mail index records are 512 bytes long, and the mail file name is the 19 bytes starting at
	 * offset 276 of each record.
	 */
	private static final int MAIL_SEG_LEN = 512;
	private static final int MAIL_ID_START = 276;
	
	/**
	 * Records in the folders file are 80 bytes long; the folder id is the four bytes just before
	 * offset 16, and the name starts at 16.
	 */
	private static final int FOLDER_SEG_LEN = 80;
	private static final int FOLDER_NAME_START = 16;
	private static final int EML_ID_LENGTH = 19;
	
	/**
	 * parseFoldersIndex skips folder ids below this value.
	 */
	private static final int SYS_MAX_FOLDER_ID = 100;
	
	/**
	 * Counts every record read from a mail index file, including records that delta mode then
	 * skips.
	 */
	private int total = 0;
	
	private static final String MAIL_INDEX_FILE = "mail.index";
	private static final String MAIL_NOT_INDEX_FILE = "mail.not.index";
	
	/**
	 * Set from the second argument; only findNotInIndex reads it.
	 */
	private String notIndexFolderName = null; 
	/**
	 * Replaced by the fourth argument. It names both output files and selects which listed paths
	 * belong to the migration.
	 */
	private String origianlDomain = "olddomain.example";
	
	private boolean migrateDelta = false;
	
	/**
	 * Full mail paths (accountDir/mess/id) taken from the find list in delta mode; in that mode
	 * only mail whose path is in this set is written.
	 */
	private Set<String> deltaMail = new HashSet<String>();
	
	/**
	 * 网易用户所有文件夹（非system）的文件列表
	 * @param accountsInfo 账号与用户目录（以\t分隔）
	 */
	 private void parseFoldersIndex(Set<String> accountsInfo){
		 
		 DataInputStream dis = null;
		 BufferedWriter bw = null;
		 try {
		  // Opened in append mode, so these rows follow those that parseSysFolderIndex wrote and
		  // any rows left by earlier runs.
		  bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
		    new File(MAIL_INDEX_FILE + "." + origianlDomain), true), "UTF-8"));
		  for(String line : accountsInfo) {	
			  try {
			   // Each entry is the account, a tab, then the account directory, as built by
			   // getAccountList.
			   String accountName = line.split("\t")[0];
			   String accountDir = line.split("\t")[1];
			   String pathToFolders = accountDir + "/index/folders";
			   File folders = new File(pathToFolders);
			   if(!folders.exists()){
			    LOG.warn("[Folders Not Exist]account={}, paht={}", accountName, pathToFolders);
			    continue;
			   }
			   // One stream is reused across accounts: the previous account's file is closed
			   // before the next is opened, and the last one is closed in finally.
			   if(dis != null) {
			    try {
			     dis.close();
			    } catch(IOException ex) {
			    }
			   }
			   dis = new DataInputStream(new FileInputStream(folders));
			   byte[] itemBuf = new byte[256];
			   while(dis.available() >= FOLDER_SEG_LEN){
			    dis.read(itemBuf, 0, FOLDER_SEG_LEN);
			    // Takes bytes 15, 14, 13 and 12 in that order, so a little-endian 32-bit id
			    // becomes big-endian hex; for example, bytes 78 00 00 00 give "00000078", which
			    // parses to 120.
			    byte[] tmp = {itemBuf[FOLDER_NAME_START-1], itemBuf[FOLDER_NAME_START-2], 
			      itemBuf[FOLDER_NAME_START-3], itemBuf[FOLDER_NAME_START-4]};
			    //文件夹索引名称,需要将字节反转
			    String folderIndexName = encodeHexStr(tmp);
			    LOG.debug("folder index name = {}", folderIndexName);
			    
			    int userFolderIndexID = -1;
			    String userFolderName = null;
			    try {
			     // Hex values of 80000000 or more overflow int and throw NumberFormatException, so
			     // the record is logged and skipped.
			     userFolderIndexID = Integer.parseInt(folderIndexName, 16);
			     if(userFolderIndexID < SYS_MAX_FOLDER_ID){
			      continue;
			     }
			     //用户文件夹名字
			     byte[] userFolderNameBuf = new byte[256];
			     int userFolderNameLen = 0;
			     // The name runs from offset 16 to the first zero byte, or to the end of the
			     // 80-byte record if there is none, and is decoded as GBK.
			     for (int i = FOLDER_NAME_START; i < FOLDER_SEG_LEN; ++i) {
			      if (itemBuf[i] == 0) {
			       break;
			      }
			      userFolderNameBuf[userFolderNameLen++] = itemBuf[i];
			     }
			     userFolderName = new String(userFolderNameBuf, 0, userFolderNameLen,"GBK");
			     LOG.debug("user_folder_name={}, id={}", userFolderName, userFolderIndexID);
			    } catch (NumberFormatException e) {
			     LOG.error("[Convert] folder idnex name = {}, can not conver to Integer", folderIndexName);
			     continue;
			    }
			    // The id is passed in decimal, so folder id 120 is read from accountDir/index/120.
			    parseUserFolderIndex(accountDir, accountName, String.valueOf(userFolderIndexID), userFolderName, bw);
			   }
			  } catch (Exception ex) {
			   LOG.error("[]{}(account's user folder need rollback!), cause={}", line, ex);
			  }
		  } 
		 } catch(Exception ex) {
		  LOG.error("{}", ex);
		 } finally {
		  if(bw != null) {
		   try {
		    bw.flush();
		    bw.close();
		   } catch(IOException ex) {
		   }
		  }
		  if(dis != null) {
		   try {
		    dis.close();
		   } catch(IOException ex) {
		   }
		  }
		 }
	 }

	 private void parseUserFolderIndex(String accountDir, String accountName, String folderIndex, String folderName,
	   BufferedWriter bw) throws Exception{
		 
		 String indexPath = accountDir + "/index/" + folderIndex;
		 LOG.debug("user_folder={}", indexPath);
		 File userIndex = new File(indexPath);
		 // A missing or empty index file yields no rows.
		 if(!userIndex.exists() || userIndex.length() == 0) {
		  return;
		 }
		 DataInputStream dis = null;
		 dis = new DataInputStream(new FileInputStream(userIndex));
		 byte[] itemBuf = new byte[MAIL_SEG_LEN * 2];
		 try {
		  // Only whole 512-byte records are read; a shorter tail is ignored.
		  while(dis.available() >= MAIL_SEG_LEN){
		   dis.read(itemBuf, 0, MAIL_SEG_LEN);
		   // Decoded with the platform default charset; the id is appended to accountDir/mess/ to
		   // form the mail path.
		   String eml = new String(itemBuf, MAIL_ID_START, EML_ID_LENGTH);
		   
		   total ++;
		   if(migrateDelta) {
		    String emlpath = accountDir + "/mess/" + eml;
		    if(!deltaMail.contains(emlpath)) {
		     LOG.info("not delta migrate mail, {}", emlpath);
		     continue;
		    }
		   }
		   // User folder mail is written with folder id 120 and the folder's own name; only the
		   // part of the account before @ goes into column 0.
		   flushMailIndex(accountName.split("@")[0], 120, folderName, accountDir + "/mess/" + eml, bw);
		  }
		 } catch (Exception e) {
		  throw e;
		 } finally {
		  if(dis != null) {
		   try {
		    dis.close();
		   } catch (IOException e) {
		   }
		  }
		 }
	 }
	
	/**
	 * 解析系统文件的folder索引
	 * 获取inbox\spam\draf\send\trashbox下的邮件
	 * @param accountsInfo
	 */
	private void parseSysFolderIndex(Set<String> accountsInfo){
		 DataInputStream dis = null;
		 BufferedWriter bw = null;
		 try {
		  bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
		    new File(MAIL_INDEX_FILE + "." + origianlDomain), true), "UTF-8"));
		  // This loop has no per-account catch, so one exception ends processing for every
		  // remaining account.
		  for(String line : accountsInfo){
			   String account = line.split("\t")[0];
			   String accountDir = line.split("\t")[1];
			   String indexDirPath = accountDir + "/index";
			   File indexDir = new File(indexDirPath);
			   if(!indexDir.exists() || !indexDir.isDirectory()) {
			    LOG.info("[skip] {}", line);
			   }else {
			    //存在索引
			    LOG.debug("index_dir={}", indexDirPath);
			    for (String sysfile : SYS_INDX) {
			     File file = new File(indexDirPath + "/" + sysfile);
			     LOG.debug("check sys folder {}", indexDirPath + "/" + sysfile);
			     if (file.exists() && file.length() != 0) {   
			      //存在索引文件且内容不为空,文件名称即为索引名称
			      int folderID = getFodlerID(sysfile);
			      if(dis != null) {
			       try {
			        dis.close();
			       } catch (Exception e2) {
			       }
			      }
			      dis = new DataInputStream(new FileInputStream(file));
			      byte[] itemBuf = new byte[MAIL_SEG_LEN * 2];
			      while(dis.available() >= MAIL_SEG_LEN){
			       dis.read(itemBuf, 0, MAIL_SEG_LEN);
			       String eml = new String(itemBuf, MAIL_ID_START, EML_ID_LENGTH);
			       
			       total ++;
			       if(migrateDelta) {
			        String emlpath = accountDir + "/mess/" + eml;
			        if(!deltaMail.contains(emlpath)) {
			         LOG.info("not delta migrate eml, {}", emlpath);
			         continue;
			        }
			       }
			       // System folder rows carry the literal name "NULL", which URL encoding leaves
			       // unchanged.
			       flushMailIndex(account.split("@")[0], folderID, "NULL", accountDir + "/mess/" + eml, bw);
			      }
			     }
			    }
			   }
			  } 
		 }catch(Exception ex) {
		  LOG.error("{}", ex);
		 } finally {
		  if(dis != null) {
		   try {
		    dis.close();
		   } catch (Exception e2) {
		   }
		  }
		  if(bw != null) {
		   try {
		    bw.flush();
		    bw.close();
		   } catch (IOException e1) {
		   }
		  }
		 }
	}
	
	/**
	 * Case is ignored, and any name that is not one of the five system file names gives -1.
	 */
	private int getFodlerID(String sysfile) {
		if(INBOX_INDEX.equalsIgnoreCase(sysfile)) {
			return 1;
		}else if(DRAFT_INDEX.equalsIgnoreCase(sysfile)) {
			return 2;
		}else if(SEND_INDEX.equalsIgnoreCase(sysfile)) {
			return 3;
		}else if(TRASHBOX_INDEX.equalsIgnoreCase(sysfile)) {
			return 4;
		}else if(SPAM_INDEX.equalsIgnoreCase(sysfile)) {
			return 5;
		}
		return -1;
	}
	
	/**
	 * 从文件中获取所有的账号信息
	 * @param file
	 */
	private void getAccountList(String file) {
		FileInputStream fin = null;
		BufferedReader br = null;
		
		try {
			fin = new FileInputStream(new File(file));
			br = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
			Set<String> accountInfo = new HashSet<String>(); //account + path
			String line = null;
			String account = null;
			// Matches lines that end in mess/ followed only by digits, that is, mail file paths.
			Pattern pattern = Pattern.compile(".*mess/[0-9]+$");
			while((line = br.readLine()) != null){
				String[] args = line.split("/");
				
				if(migrateDelta) {
					Matcher match = pattern.matcher(line);
					if(match.matches()) {
						deltaMail.add(line);
					}
				}
				
				if(args.length >= INDEX_LENGTH && args[INDEX_LENGTH - 1].contains("@")){
					// Only a change from the previous line's account adds an entry; the set also
					// collapses accounts that come back after another one.
					if( account == null || !account.equalsIgnoreCase(args[INDEX_LENGTH -1])){ 
						if(line.contains("@" + origianlDomain)) {
							account = args[INDEX_LENGTH - 1].trim();
							String path = null;
							args = line.split("@" + origianlDomain);
							path = args[0] + "@" + origianlDomain;
							
							StringBuilder sb = new StringBuilder();
							sb.append(account).append("\t").append(path);
							LOG.debug("accountInfo: {}", sb.toString());
							accountInfo.add(sb.toString());
						}
					}
				} else {
					LOG.info("[skip] line={}", line);
				}
			}
			
			LOG.info("account size={}", accountInfo.size());
			// System folders are parsed before user folders, and both append to the same file.
			parseSysFolderIndex(accountInfo);
			parseFoldersIndex(accountInfo);//处理用户自定义文件夹
		} catch (Exception ex) {
			LOG.error("error, {}", ex);
		} finally {
			if(fin != null) {
				try {fin.close();} catch(IOException ex) {}
			}
			if(br != null) {
				try {br.close();} catch(IOException ex) {}
			}
		}

	}
	
	/**
	 * 从文件中提取邮件id，写入eml.id
	 * @param file
	 */
	private void getEmlIdList(String file) {
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file)), "UTF-8"));
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("eml.id"), "UTF-8"));
			String line = null;
			while((line = br.readLine()) != null){
				String[] args = line.split("/");
				// Only lines with exactly 12 segments count; segment 11 is written to eml.id, one
				// per CRLF line, and the file is overwritten on each run.
				if(args.length == 12){
					StringBuilder sb = new StringBuilder();
					sb.append(args[11]).append("\r\n");
					bw.write(sb.toString());
					bw.flush();
				}else {
					LOG.info("[skip] line={}", line);
				}
			}
		} catch (Exception ex) {
			LOG.error("error, {}", ex);
		} finally {
			if(br != null) {
				try {br.close();} catch(IOException ex) {}
			}
			if(bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch(IOException ex) {}
				
			}
		}

	}
	
	private void flushMailIndex(String accountName, int folderID, String folderName,
	  String filePath, BufferedWriter bw) throws IOException {
			StringBuilder sb = new StringBuilder();
			// Each row has 12 tab-separated columns and ends with CRLF; the folder name is
			// URL-encoded. findNotInIndex reads column 0 (the account) and column 4 (the path) back.
			sb.append(accountName).append("\t0\t");
			sb.append(folderID).append("\t").append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
			sb.append(filePath).append("\t");
			// Columns 5 to 9 get the fixed values -1, 3, 1, 0 and 0.
			sb.append(-1).append("\t").append(3).append("\t");
			sb.append(1).append("\t");
			sb.append("0\t0\t");
			// Column 10 is 1 only for folder id 2, the draft folder.
			if(folderID == 2) {
				sb.append("1\t");
			} else {
				sb.append("0\t");
			}
			sb.append("0").append("\r\n");
			bw.write(sb.toString());
			// A flush after every row keeps the rows already written on disk if a later account
			// fails.
			bw.flush();
	}

	private static final char[] DIGITS_UPPER = { '0', '1', '2', '3', '4', '5',
	  '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String encodeHexStr(byte[] data) {
	 return new String(encodeHex(data, DIGITS_UPPER));
	}

	public static char[] encodeHex(byte[] data, char[] toDigits) {
	 int l = data.length;
	 char[] out = new char[l << 1];
	 // two characters form the hex value.
	 for (int i = 0, j = 0; i < l; i++) {
	  // The high nibble comes first, and the mask with the unsigned shift keeps negative bytes in
	  // range; for example, byte -1 gives "FF".
	  out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
	  out[j++] = toDigits[0x0F & data[i]];
	 }
	 return out;
	}
	
	/**
	 * 获取目录中没有索引的文件
	 * 方式1：先获取全部的路径文件，然后排查现有索引中的文件，最后既为现在没有找到索引的文件
	 * @param findlist
	 * @param mailindex
	 */
	private void findNotInIndex(String findlist, String mailindex) throws Exception {
		BufferedReader br = null;
		BufferedReader br2 = null;
		BufferedWriter bw = null;
		String line = null;
		
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(findlist)), "utf-8"));
			Map<String, String> allMails = new HashMap<String, String>();
			//获取所有的路径
			while((line = br.readLine()) != null){
				// A line counts only if it contains the domain anywhere and its last path segment
				// is all digits.
				if(!line.contains(origianlDomain)) continue;  //domian
				String[] args = line.split("/");
				String emlID = args[args.length -1];
				//只保留纯数字的邮件id
				if(!isNumeric(emlID)) {
				 continue;
				}
				// Keys are full paths, so repeated lines collapse into one entry.
				allMails.put(line, emlID);
			}
			LOG.info("all eml file size={}", allMails.size());
			br2 = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailindex)), "UTF-8"));
			line = null;
			Map<String, String> allIndexed = new HashMap<String, String>();
			
			while((line = br2.readLine()) != null) {
				String[] args = line.split("\t");
				// Column 4 is the path written by flushMailIndex: the account directory ends at
				// segment 10 and segment 11 is mess, so segment 12 is the mail id.
				String path = args[4];
				String id = path.split("/")[12];
				// Entries are keyed by the account segment and the mail id, so an id counts as
				// indexed only for its own account.
				String key = path.split("/")[10] + "/" + id;
				// For a repeated key, the first row seen keeps its account name.
				if(allIndexed.containsKey(key)) continue;
				allIndexed.put(key, args[0]);
			}
			
			LOG.info("all index size={}", allIndexed.size());
			
			// This output is overwritten on each run, while mail.index is appended to.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(MAIL_NOT_INDEX_FILE + "."+ origianlDomain)), "UTF-8"));
			//查找没有索引的邮件
			for(Map.Entry<String, String> eml : allMails.entrySet()) {
				String[] segs = eml.getKey().split("/");
				// A path with 10 or fewer segments counts as unindexed.
				if(segs.length <= 10 || !allIndexed.containsKey(segs[10] + "/" + eml.getValue())) {
					// A failure on one path is logged with that path and does not stop the scan.
					try {
						String account = eml.getKey().split("/")[10].split("@")[0];
						
						// Null or "inbox" in any case puts the mail in folder 1 named "NULL"; any
						// other name goes to folder 120 under that name.
						if(notIndexFolderName == null || notIndexFolderName.equalsIgnoreCase("inbox")) {
							flushMailIndex(account, 1, "NULL", eml.getKey(), bw);
						}else {
							flushMailIndex(account, 120, notIndexFolderName, eml.getKey(), bw);
						}
					} catch (Exception ex) {
						LOG.warn("path={}, cause={}", eml.getKey(), ex);
					}
				}
			}
		} finally {
			
			if(br != null) {
				try {
					br.close();
				} catch (IOException e1) {
				}
			}
			
			if(br2 != null) {
				try {
					br2.close();
				} catch (IOException e1) {
				}
			}
			if(bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e1) {
				}
			}
			
		}
	}
	
	private boolean isNumeric(String str) {
	 // The pattern allows zero digits, so an empty string also matches.
	 Pattern pattern = Pattern.compile("[0-9]*"); 
	 return pattern.matcher(str).matches();	
	}
	
	/**
	 * 先统计没有索引的邮件数量
	 * @param path
	 * @throws Exception
	 */
	private void listMailNumberNotInIndex(String path) throws Exception {
		BufferedReader br = null;
		br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
		String line = null;
		Map<String, Integer> accMailNum = new HashMap<String, Integer>();
		while((line = br.readLine()) != null) {
			// Field 5 of each whitespace-split line must be key=value; the trimmed value is the
			// account that is counted.
			String [] args = line.split("\\s+");
			String accout = args[5].split("=")[1].trim();
			if(accMailNum.get(accout) == null) {
				accMailNum.put(accout, 1);
			}else {
				accMailNum.put(accout, accMailNum.get(accout) + 1);
			}
		}
		
		// Counts go to standard output in HashMap iteration order.
		for(Map.Entry<String, Integer> acc : accMailNum.entrySet()) {
			System.out.println("account=" + acc.getKey() + ", number=" + acc.getValue());
		}
		
		br.close();
	}
	
	public void generateNetFileIndex(String[] args) {
		// Four arguments are needed: the find list path, the folder for unindexed mail, "1" for
		// delta mode, and the domain.
		if(args.length < 4) {
			//参数检查
			useage();
			return;
		}
		
		String pathToFindList = args[0];
		notIndexFolderName = args[1];
		migrateDelta = args[2].equals("1");
		origianlDomain = args[3];
		// findNotInIndex reads the index file that this parsing has just appended to, so it must
		// run afterwards.
		getAccountList(pathToFindList);
		try {
			findNotInIndex(pathToFindList, "mail.index." + origianlDomain);
		} catch (Exception e) {
			LOG.error("find not in index failed, cause={}", e);
		}
	}
	
	public void useage() {
		System.out.println("useage: FyiMigrateUtils find_file  folder_name isdelta");
		System.out.println("\r\nfind_file: find命令获取的文件路径");
		System.out.println("folder_name: 未索引的文件，指定迁移到文件夹名, 比如inbox");
		System.out.println("isdelta: 是否为增量迁移，1为增量，0为不是增量");
		System.out.println("originDomain: 要迁移的原域名,如 xxx.com");
	}
	
	public static void main(String[] args) {
		FyiMailMigrateUtils test = new FyiMailMigrateUtils();
		// The command-line arguments are passed through unchanged.
		test.generateNetFileIndex(args);
	}
	
}
