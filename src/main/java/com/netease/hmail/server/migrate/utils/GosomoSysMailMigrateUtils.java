/*
 * Writes one mail index per domain from a find listing of Maildir-style account trees laid out as
 * domain/first letter/account. parseFindFile maps each listing line to an account directory under
 * the longest configured domain the line contains. parseUserAccountFolder then scans that
 * directory's system folders and date-named folders. generateMailMigrateIndex lists each folder's
 * cur directory, merges in unread messages from the sibling new directory, and flushMailIndex
 * appends one tab-separated line per message to that domain's writer. Domains must be added before
 * start, because init opens one writer for each domain already known and close flushes them all.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GosomoSysMailMigrateUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(GosomoSysMailMigrateUtils.class);
	
	private static final String MAIL_INDEX_FILE = "mail.index";
	private static final String MAILBOX_DIR_NAME = "cur";
	private static final String MAILBOX_UNREAD_DIR_NAME = "new";
	/**
	 * Appended to a file name from new/ to form the matching name in cur/; such cur/ entries are
	 * skipped and indexed from new/ instead.
	 */
	private static final String MAIL_FILE_READ_FLAG = ":2,S";
	/**
	 * Names looked for in an account directory; "cur" is the inbox mail directory itself, while
	 * each dotted folder has its own cur/ below it.
	 */
	private static String[] SysFolder = { MAILBOX_DIR_NAME, ".Draft", ".Sent",
			".Spam", ".Trash" };

	/**
	 * Positions within the path split from the domain onward: domain, first letter, account.
	 */
	private static enum DirIndex {
		DOMAIN_NAME_INDEX(0), ACCOUNT_FIRST_AL_INDEX(1), ACCOUNT_NAME_INDEX(2);

		int value;

		DirIndex(int v) {
			this.value = v;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * Matches any single character, then "201", a digit, 0 or 1, and a digit, so ".201305"
	 * qualifies while ".2013" does not.
	 */
	private Pattern pattern = Pattern.compile(".201[0-9][0-1][0-9]");
	
	/**
	 * One writer per domain, opened by init and closed by close.
	 */
	private Map<String, BufferedWriter> bws = new HashMap<String, BufferedWriter>();

	public void init() throws Exception {
		for (String domain : domains) { 
			LOG.info("domain={}", domain);
			// Uses the platform default charset and truncates any existing mail.index.<domain> in
			// the working directory.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(MAIL_INDEX_FILE + "." + domain)));
			bws.put(domain, bw);
		}
	}

	public void close() throws Exception {
		for (BufferedWriter bw : bws.values()) {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (Exception ex) {

				}
			}
		}
	}
	
	private BufferedWriter getWriterByDomain(String domain) {
		// Returns null for a domain that was not added before init.
		return bws.get(domain);
	}

	private Set<String> domains = new HashSet<String>();
	
	public Set<String> getDomains() {
		return domains;
	}

	public void addDomain(String domain) {
		domains.add(domain);
	}

	private void parseFindFile(String findFile) {

		BufferedReader br = null;
		
		try {

			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					findFile), "UTF-8"));

			String line = null;

			String account = null;
			String accountDir = null;
			String domain = null;
			
			while ((line = br.readLine()) != null) {
				try {
					// 过滤空行
					if (line.isEmpty()) {
						continue;
					}

					// Consecutive lines under the last found account directory are skipped; the
					// trailing "/" keeps "/d/a/u1" from matching "/d/a/u10/...". An account whose
					// lines are not adjacent is parsed again.
					if (account != null && line.startsWith(accountDir + "/")) {
						// line belongs to the accountDir that is preparing or
						// has been prepared.
						continue;
					} else {

						account = null;
						domain = null;

						// The longest contained domain wins: with example.com and mail.example.com
						// configured, "/data/mail.example.com/u/u1/cur/1" picks mail.example.com,
						// splits into [mail.example.com, u, u1, cur, 1] and yields account u1.
						for (String dm : domains) {
							if (line.contains(dm) && (domain == null || dm.length() > domain.length())) {
								String subString = line.substring(line
										.indexOf(dm));
								// domain/first alphabet/account/eml or
								// file|folder
								if (subString.split("/").length < 4) {
									continue;
								}
								try {
									account = subString
											.split("/")[DirIndex.ACCOUNT_NAME_INDEX
											.getValue()];
									domain = dm;
								} catch (ArrayIndexOutOfBoundsException ex) {
									account = null;
									domain = null;
								}
								// longest matching domain wins
							}
						}
					}

					if (account == null || domain == null) {
						continue;
					}

					// Account directory is the line up to and including its
					// domain/first alphabet/account segments.
					String[] segments = line.substring(line.indexOf(domain)).split("/");
					// Prefix before the domain plus the first three segments, e.g.
					// /data/mail.example.com/u/u1.
					accountDir = line.substring(0, line.indexOf(domain)) + segments[0] + "/"
							+ segments[1] + "/" + segments[2];

					LOG.info("account_dir={}, account={}, domain={}", accountDir, account, domain);

					parseUserAccountFolder(accountDir, account, getWriterByDomain(domain));
				} catch (Exception e) {
					// A failure on one line is logged and reading continues; only failing to open
					// or read the listing aborts with a RuntimeException.
					LOG.warn("[line-err]{}", line, e);
				}
			}
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void parseUserAccountFolder(String accountDir, String account,
			BufferedWriter bw) {
		File dir = new File(accountDir);
		if (!dir.isDirectory()) {
			LOG.warn("{} is not a directory.", accountDir);
			return;
		}
		// System sub-folder
		for (File subDir : dir.listFiles()) {
			boolean found = false;
			// Regular files directly in the account directory are ignored.
			if (subDir.isDirectory()) {
				for (String sys : SysFolder) {
					if (subDir.getName().equals(sys)) {
						int folderID = getFolderIDByName(subDir.getName());
						// For the inbox the mail sits in "cur" itself; other folders keep their
						// mail in their own cur/ subdirectory.
						String mailDir = getMailDirectory(subDir,
								folderID == 1);
						generateMailMigrateIndex(mailDir, folderID, account, bw);
						found = true;
						break;
					}
				}

				if (!found) {
					// Other directories are indexed only if the name matches the date pattern, and
					// they receive folder id 120.
					Matcher match = pattern.matcher(subDir.getName());
					if (match.matches()) {
						// 符合条件的folder
						int folderID = getFolderIDByName(subDir.getName());
						String mailDir = getMailDirectory(subDir,
								folderID == 1);
						generateMailMigrateIndex(mailDir, folderID, account, bw);
					}
				}
			}
		}
	}

	/**
	 * 具体文件夹下的邮件索引
	 * 
	 * @param mailDir
	 * @param folderID
	 */
	private void generateMailMigrateIndex(String mailDir, int folderID,
			String account, BufferedWriter bw) {
		File curDir = new File(mailDir);
		if (!curDir.isDirectory()) {
			LOG.warn("[not mail dir]{}", mailDir);
			return;
		}

		// check unread folder
		File newDir = new File(new StringBuilder()
				.append(curDir.getParentFile().getAbsoluteFile()).append("/")
				.append(MAILBOX_UNREAD_DIR_NAME).toString());

		// The unread directory is the sibling new/ of the mail directory, e.g. .Sent/cur pairs
		// with .Sent/new and the inbox cur with the account's new.
		Map<String, File> unreadMsgs = new HashMap<String, File>();
		if (newDir.exists()) {
			for (File msg : newDir.listFiles()) {
				// Keyed by the name the message would carry in cur, e.g. new/123 gives key
				// "123:2,S".
				unreadMsgs.put(msg.getName() + MAIL_FILE_READ_FLAG, msg); // 默认未读邮件在new/下的文件不包含状态信息
			}
		}

		for (File emlFile : curDir.listFiles()) {
			if (emlFile.isDirectory()) {
				LOG.info("[not-eml-file]{}", emlFile.getAbsolutePath());
				continue;
			}

			// The matching file is written once from new/ below, so a message present in both
			// places yields a single line.
			if (unreadMsgs.containsKey(emlFile.getName())) {
				continue;
			}

			try {
				// For user folders (id 120) the folder name is the parent directory name minus its
				// first character, e.g. ".201305" gives "201305"; other folders write the literal
				// NULL.
				flushMailIndex(
						account,
						folderID,
						folderID == 120 ? curDir
								.getParentFile().getName().substring(1)
								: "NULL", emlFile.getAbsolutePath(), bw);
			} catch (Exception ex) {
				LOG.error("flush index failed, path={}",
						emlFile.getAbsolutePath(), ex);
			}
		}

		// process unread msgs
		if (!unreadMsgs.isEmpty()) {
			// Unread messages are written after all cur/ entries, with their new/ paths and in the
			// map's unspecified order.
			for (File msg : unreadMsgs.values()) {
				if (msg.isDirectory()) {
					LOG.info("[not-eml-file]{}", msg.getAbsolutePath());
					continue;
				}
				try {
					flushMailIndex(
							account,
							folderID,
							folderID == 120 ? curDir
									.getParentFile().getName().substring(1)
									: "NULL", msg.getAbsolutePath(), bw);
				} catch (Exception ex) {
					LOG.error("flush index failed, path={}",
							msg.getAbsolutePath(), ex);
				}
			}
		}
	}

	/**
	 * Case-insensitive; any name not listed, including date-named folders, maps to 120.
	 */
	private int getFolderIDByName(String folderName) {
		if (folderName.equalsIgnoreCase(MAILBOX_DIR_NAME)) {
			return 1; // inbox
		} else if (folderName.equalsIgnoreCase(".draft")) {
			return 2; // draft
		} else if (folderName.equalsIgnoreCase(".sent")) {
			return 3; // sent
		} else if (folderName.equalsIgnoreCase(".trash")) {
			return 4; // trash
		} else if (folderName.equalsIgnoreCase(".spam")) {
			return 5; // spam
		} else {
			return 120; // user created
		}
	}

	private String getMailDirectory(File dir, boolean isInbox) {
		if (isInbox) {
			return dir.getAbsolutePath();
		} else {
			return new StringBuilder().append(dir.getAbsolutePath())
					.append("/").append(MAILBOX_DIR_NAME).toString();
		}
	}

	/**
	 * 写入一行邮件索引
	 * 
	 * @param accountName
	 * @param folderID
	 * @param folderName
	 * @param filePath
	 * @param bw
	 */
	private void flushMailIndex(String accountName, int folderID,
			String folderName, String filePath, BufferedWriter bw)
			throws Exception {
		if (bw == null) {
			init();
		}

		// Layout: account, mail id 0, folder id, folder name, absolute path, the fixed values -1,
		// 3, 1, 0, 0, a draft flag that is 1 only for folder id 2, and a final 0, ended by CRLF.
		StringBuilder sb = new StringBuilder();

		sb.append(accountName).append("\t"); // name
		sb.append(0).append("\t"); // mailid
		sb.append(folderID).append("\t").append(folderName).append("\t"); // folder
		sb.append(filePath).append("\t"); // file
		sb.append(-1).append("\t")
				.append(3).append("\t");
		sb.append(1).append("\t");
		sb.append(0).append("\t").append(0).append("\t");
		if (folderID == 2) {
			sb.append(1).append("\t");// isdraft
		} else {
			sb.append(0).append("\t");
		}
		sb.append(0).append("\r\n");

		bw.write(sb.toString());
		// Flushing per line keeps written lines on disk if a later message fails.
		bw.flush();

	}

	public void start(String findFile) throws Exception {
		try {
			// close runs in the finally block even if parsing throws, so buffered lines reach the
			// files.
			init();
			parseFindFile(findFile);
		} finally {
			close();
		}
	}

	public static void main(String[] args) throws Exception {

		GosomoSysMailMigrateUtils utils = new GosomoSysMailMigrateUtils();

		// args[0] is the listing and every later argument is a domain; with no arguments this line
		// throws.
		String findFile = args[0];

		for (int i = 1; i < args.length; ++i) {
			utils.addDomain(args[i]);
		}

		utils.start(findFile);
	}
}
