/*
 * Reads maildir paths from find.file, one per line, puts the prefix from args[0] in front of each,
 * and writes one tab-separated index line per message to mail.index in UTF-8. Only messages whose
 * modification time falls in [start, end) are written. main sets prefix, start and end before
 * exportMail reads them. For each path, the directory itself is indexed as folder 1, then its
 * subdirectories; processDir walks cur and new, and flushMailIndex formats each line.
 */
package com.netease.hmail.server.migrate.utils.ireadmail;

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
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateIndex {

	private static final Logger LOG = LoggerFactory.getLogger(GenerateIndex.class);

	private static final Map<String, Integer> folderId = new HashMap<String, Integer>();

	private static final Map<String, Integer> excludeFolderId = new HashMap<String, Integer>();

	/**
	 * The file is resolved against the working directory.
	 */
	private static String findFile = "find.file";

	static {
		folderId.put(".Drafts", 2);
		folderId.put(".Sent", 3);
		folderId.put(".Sent Messages", 3);
		folderId.put(".Trash", 4);
		folderId.put(".Deleted Messages", 4);
		folderId.put(".Junk", 5);
		folderId.put(".&V4NXPpCuTvY-", 5);
		excludeFolderId.put("tmp", 0);
	}

	/**
	 * The output file is truncated at the start of each run.
	 */
	private static String pathOfMailIndex = "mail.index";

	private static Map<String, String> pathMap = new HashMap<String, String>();

	private static Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[0]);

	private static String prefix = "";

	/**
	 * If exportMail runs without main, both stay -1; no time passes lastModified < -1, so nothing
	 * is written.
	 */
	private static long start = -1, end = -1;

	public static void main(String[] args) throws Exception {
		LOG.info("args :{}", args);
		// With fewer than three arguments nothing is exported.
		if (args.length >= 3) {
			prefix = args[0];
			start = Long.parseLong(args[1]);
			end = Long.parseLong(args[2]);
			LOG.info("encoding:{}", System.getProperty("file.encoding"));
			exportMail();
		} else {
			LOG.info("need prefix.");
		}
	}

	public static void exportMail() throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(findFile))));
		try {
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathOfMailIndex), "UTF-8"));
		try {
		String line = null;
		while ((line = br.readLine()) != null) {
			String mailDir = prefix + line;
			// The account is the second-to-last path segment up to its first "-"; for example,
			// "a/b/user-7/Maildir" gives "user". A line with fewer than two segments throws.
			String[] arr = line.split("/");
			String temp = arr[arr.length - 2];
			String account = temp.split("-")[0];
			LOG.info("account name: {}", account);
			processDir(mailDir, 1, "NULL", account, bw);
			// If mailDir can't be listed, listFiles returns null and the loop throws.
			File[] files = new File(mailDir).listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					String name = f.getName();
					Integer fid = null;
					String folerName = null;
					if (folderId.containsKey(name)) {
						fid = folderId.get(name);
						folerName = "NULL";
					} else if (name.startsWith(".") && !excludeFolderId.containsKey(name)) {
						String imap_utf7_str = name.substring(1);
						CharBuffer result = imapUTF7.decode(ByteBuffer.wrap(imap_utf7_str.getBytes("US-ASCII")));
						folerName = result.toString();
						LOG.warn("new mail custom dir: {}, {}, {}", folerName, folerName.replaceAll("\\s+", ""), f.getAbsoluteFile());
						fid = 101;
					} else {
						// cur and new were already indexed by processDir on this maildir, so they
						// are skipped without a warning.
						if (!"cur".equals(name) && !"new".equals(name)) {
							LOG.warn("exclude mail dir: {}", name);
						}
						continue;
					}
					processDir(f.getAbsolutePath(), fid, folerName.replaceAll("\\s+", ""), account, bw);
				}

			}
		}
		} finally {
			bw.close();
		}
		} finally {
			br.close();
		}
	}

	/**
	 * The time window includes start and excludes end; messages in cur are marked read (1) and
	 * those in new unread (0). A missing cur or new is skipped.
	 */
	private static void processDir(String finalDir, Integer fid, String folerName, String accout, BufferedWriter bw) throws IOException {

		LOG.info("process Dir {}", finalDir);
		File temp = new File(finalDir + "/cur");
		if (temp.exists()) {
			File[] mails = temp.listFiles();
			for (File m : mails) {
				if (m.isFile() && m.lastModified() >= start && m.lastModified() < end)
					flushMailIndex(accout, fid, folerName, m.getAbsolutePath(), new Long(m.lastModified()).toString(), bw, 1);
			}
		}

		temp = new File(finalDir + "/new");
		if (temp.exists()) {
			File[] mails = temp.listFiles();
			for (File m : mails) {
				if (m.isFile() && m.lastModified() >= start && m.lastModified() < end)
					flushMailIndex(accout, fid, folerName, m.getAbsolutePath(), new Long(m.lastModified()).toString(), bw, 0);
			}
		}

	}

	/**
	 * URL-encoding the folder name and path keeps tabs and line breaks out of the fields, so each
	 * record stays one line with twelve fields. Every line is flushed as soon as it is written.
	 */
	private static void flushMailIndex(String accountName, int folderID, String folderName, String filePath, String indexTime, BufferedWriter bw, int isRead)
			throws IOException {

		// 用户名 内部ID 邮箱ID 文件夹名称 文件路径 索引时间 收信类型 是否已读 快速回复状态 垃圾邮件控制 是否草稿 是否加密
		StringBuilder sb = new StringBuilder();
		// 用户名
		sb.append(accountName).append("\t");
		// 内部ID
		sb.append("0").append("\t");
		// 邮箱ID 文件夹名称
		folderName = URLEncoder.encode(folderName, "utf8");
		// A null folder name here would make URLEncoder throw; callers pass "NULL" for fixed
		// folders.
		sb.append(folderID).append("\t").append(folderName).append("\t");
		// 文件路径
		filePath = URLEncoder.encode(filePath, "utf8");
		sb.append(filePath).append("\t");
		// 索引时间
		if (indexTime == null) {
			sb.append(-1).append("\t");
			LOG.debug("indexTime is null,userName={}" + accountName);
		} else {
			sb.append(indexTime).append("\t");
		}
		// 收信类型
		sb.append(3).append("\t");
		// 是否已读
		sb.append(isRead).append("\t");

		// 快速回复状态
		sb.append("0" + "\t");
		// 垃圾邮件控制
		sb.append("0").append("\t");
		// 是否草稿
		if (folderID == 2) {
			// Only folder id 2 is flagged as drafts.
			sb.append("1\t");
		} else {
			sb.append("0\t");
		}
		// 是否加密
		sb.append("0").append("\r\n");
		bw.write(sb.toString());
		bw.flush();
	}
}
