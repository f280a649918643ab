/*
 * Builds mail index records for a mailstore whose account directories sit three levels below the
 * store root. Each account directory holds numbered message subdirectories plus "="-prefixed
 * folder directories. findAccountDir gathers the account directories. getMailIndexRecord indexes
 * the account root as folder 1, then each "=" folder with a fixed or custom id, then one level of
 * nested "=" folders through processSubDir. processDir drops messages whose number is listed in
 * the folder's store.exp files, which are read by getDeletedNames and getFromFile.
 */
package com.netease.hmail.server.migrate.utils.iplanet;

import com.netease.hmail.server.migrate.utils.tool.BaseMailIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.MailIndexRecord;
import com.netease.hmail.server.migrate.utils.tool.Tool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailIndexGenerator extends BaseMailIndexGenerator {

	/**
	 * Expects the store root, a start time and an end time as arguments; fewer than three
	 * arguments ends in an ArrayIndexOutOfBoundsException, and a non-numeric time ends in a
	 * NumberFormatException.
	 */
	public static void main(String[] args) throws Exception {
		MailIndexGenerator generator = new MailIndexGenerator();
		generator.originDomain = "mail.example";
		generator.setEmlStorePath(args[0]);
		generator.startTime = Long.parseLong(args[1]);
		generator.endTime = Long.parseLong(args[2]);
		generator.encodeFilePath = true;
		generator.generateMailIndex();
	}

	/**
	 * Keys are folder names after processFolderName; cur and new share id 1 with the account root,
	 * and any name not found here or in excludeFolderId gets custom id 101.
	 */
	private static final Map<String, Integer> folderId = new HashMap<String, Integer>();

	/**
	 * Only the keys are used: a matching folder and everything under it are skipped.
	 */
	private static final Map<String, Integer> excludeFolderId = new HashMap<String, Integer>();

	static {
		folderId.put("cur", 1);
		folderId.put("new", 1);

		folderId.put("Drafts", 2);
		folderId.put("&g0l6Pw-", 2);

		folderId.put("Sent", 3);
		folderId.put("已发送", 3);
		folderId.put("&XfJT0ZAB-", 3);

		folderId.put("Trash", 4);

		excludeFolderId.put("&V4NXPnux-", 0);
	}

	@Override
	public List<String> findAccountDir() {
		List<String> result = new ArrayList<String>();
		List<String> folders = Tool.listDirs(getEmlStorePath());
		for (String firstFolder : folders) {
			List<String> secondFolders = Tool.listDirs(firstFolder);
			for (String secondFolder : secondFolders) {
				List<String> thirdFolders = Tool.listDirs(secondFolder);
				for (String thirdFolder : thirdFolders) {
					result.add(thirdFolder);
				}
			}
		}
		return result;
	}

	@Override
	public List<MailIndexRecord> getMailIndexRecord(String account, String accountDir) throws Exception {
		List<MailIndexRecord> result = new ArrayList<MailIndexRecord>();
		// The account name is cleaned with the same rules as folder names, so a leading "=" and
		// every "+" are removed.
		account = processFolderName(account);
		List<String> dirs = Tool.listDirs(accountDir);
		boolean scanTopDir = false;
		for (String dir : dirs) {
			File f = new File(dir);
			String name = f.getName();
			// The root is indexed once, but only inside this loop, so an account directory with no
			// subdirectories yields no records at all.
			if (!scanTopDir) {
				processDir(accountDir, account, 1, null, result);
				scanTopDir = true;
			}
			// Only "="-prefixed entries are folders; numbered message directories are already
			// covered by the root scan above.
			if (name.startsWith("=")) {
				if (name.indexOf("function") >= 0) {
					LOG.debug("errrrr.................{}", name);
					continue;
				}
				name = processFolderName(name);
				Integer fid = null;
				String folerName = null;
				// Known folders carry the literal string "NULL" as their folder name and keep
				// their fixed id.
				if (folderId.containsKey(name)) {
					fid = folderId.get(name);
					folerName = "NULL";
				} else if (excludeFolderId.containsKey(name)) {
					if (!excludeFolderId.containsKey(name)) {
						LOG.warn("exclude mail dir: {}", f.getAbsolutePath());
					}
					continue;
				} else {
					folerName = name;
					folerName = Tool.decodeByUtf7(folerName);
					LOG.warn("new mail custom dir: {}, {}", folerName, f.getAbsoluteFile());
					fid = 101;
				}
				processDir(dir, account, fid, folerName, result);
				processSubDir(dir, account, result);
			}

		}
		LOG.debug("account eml size: {} , {} , {}", account, result.size(), accountDir);
		return result;
	}

	/**
	 * A subdirectory is read only if its whole name parses as an int. A record is dropped when its
	 * file name, minus its last four characters, is in this folder's deletion list; for example
	 * "12.xyz" gives 12. A file name that doesn't yield a number throws NumberFormatException up
	 * to the caller.
	 */
	private void processDir(String dir, String accountName, int fid, String folerName, List<MailIndexRecord> result) throws Exception {
		// check final dir and add entries to result
		File f = new File(dir);
		f.getName();
		LOG.debug("process dir: {}", dir);
		List<Integer> deleted = getDeletedNames(dir);
		List<String> dirs = Tool.listDirs(dir);
		List<MailIndexRecord> temp = new ArrayList<MailIndexRecord>();
		for (String d : dirs) {
			File mailDir = new File(d);
			String dirName = mailDir.getName();
			try {
				Integer.parseInt(dirName);
			} catch (Exception e) {
				continue;
			}
			temp = Tool.readAllEmls(d, accountName, fid, folerName);
			for (MailIndexRecord record : temp) {
				String[] arr = record.getFilePath().split(getSplitSeprator());
				String fileName = arr[arr.length - 1];
				String seq = fileName.substring(0, fileName.length() - 4);
				LOG.debug("filename: {},{}", fileName, seq);
				if (deleted.contains(Integer.parseInt(seq))) {
					LOG.debug("gocha {}", seq);
					continue;
				}
				result.add(record);
			}
		}
	}

	/**
	 * Nested folders always get id 101 and a "NESTFOLDER_" prefix; processSubDir doesn't call
	 * itself, so folders deeper than one level are not indexed.
	 */
	private void processSubDir(String parentCustomeDir, String accountName, List<MailIndexRecord> result) throws Exception {
		List<String> dirs = Tool.listDirs(parentCustomeDir);

		for (String dir : dirs) {
			File f = new File(dir);
			String name = f.getName();
			if (name.startsWith("=")) {
				if (name.indexOf("function") >= 0) {
					LOG.debug("errrrr.................{}", name);
					continue;
				}
				name = processFolderName(name);
				Integer fid = 101;
				String folerName = name;
				folerName = Tool.decodeByUtf7(folerName);
				LOG.warn("another new mail custom dir:  {}, {}", folerName, f.getAbsoluteFile());
				fid = 101;
				processDir(dir, accountName, fid, "NESTFOLDER_" + folerName, result);
			}
		}
	}

	/**
	 * Every file whose path contains "store.exp" adds its numbers; lists from several files are
	 * concatenated, and duplicates are kept.
	 */
	List<Integer> getDeletedNames(String dir) throws IOException {

		List<String> files = Tool.listFiles(dir);
		List<Integer> deleted = new ArrayList<Integer>();
		for (String file : files) {
			if (file.indexOf("store.exp") >= 0) {
				LOG.debug("has delete file: {}", file);
				deleted.addAll(getFromFile(file));
			}
		}
		LOG.debug("dir: {}, {}", dir, deleted);
		return deleted;
	}

	/**
	 * store.exp is not a text file; it is read as 8-byte records after an 8-byte header
	 * 
	 * @param file
	 * @throws IOException
	 */
	static List<Integer> getFromFile(String file) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(file)));
		int buf_size = 8;
		byte[] buffer = new byte[buf_size];
		int len = 0;
		// The first read skips the 8-byte header.
		len = in.read(buffer, 0, buf_size);
		List<Integer> list = new ArrayList<Integer>();
		while (-1 != (len = in.read(buffer, 0, buf_size))) {
			int hi4 = (buffer[4] >> 4) & 0xF;
			int lo4 = (buffer[4]) & 0xF;

			int hi5 = (buffer[5] >> 4) & 0xF;
			int lo5 = (buffer[5]) & 0xF;

			int hi6 = (buffer[6] >> 4) & 0xF;
			int lo6 = (buffer[6]) & 0xF;

			// The sum equals byte 4 plus 256 times byte 5, a little-endian 16-bit number; for
			// example, bytes 0x2C and 0x01 give 44 + 256 = 300. Byte 6 doesn't count toward the
			// sum and only causes a warning.
			int sum = hi4 * (16 * 1) + lo4 * (1 * 1) + hi5 * (16 * 16 * 16 * 1) + lo5 * (16 * 16 * 1) + 0 * lo6 * (16 * 16 * 16 * 16 * 1);

			if (hi6 > 0 || lo6 > 0) {
				LOG.warn("a9 or a10 >0,{}", file);
			}
			list.add(sum);
		}
		in.close();
		return list;
	}

	/**
	 * For example, "=Work%dOld+" becomes "Work%dOld" and then "Work.Old"; "+" is dropped before
	 * "%a" is turned into "+", so a restored "+" survives.
	 */
	private String processFolderName(String folderName) {
		// folder names start with =, remove it first
		if (folderName.startsWith("=")) {
			folderName = folderName.substring(1);
		}
		// drop every +
		folderName = folderName.replaceAll("\\+", "");
		// %a means +
		folderName = folderName.replaceAll("%a", "+");
		// %d means .
		folderName = folderName.replaceAll("%d", ".");
		return folderName;
	}
}
