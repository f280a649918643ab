/*
 * Builds mail index records from a Maildir-style store. In that store each account directory holds
 * `cur` and `new` for its top-level mail, and dot-prefixed subfolders hold the other mailboxes.
 * findAccountDir lists the account directories under the store path. getMailIndexRecord maps each
 * subfolder of one account to a folder id and name, then reads that subfolder's messages through
 * Tool.readAllEmls. main sets inherited fields before calling generateMailIndex.
 */
package com.netease.hmail.server.migrate.utils.umail;

import com.netease.hmail.server.migrate.utils.tool.BaseMailIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.MailIndexRecord;
import com.netease.hmail.server.migrate.utils.tool.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailIndexGenerator extends BaseMailIndexGenerator {
	/**
	 * args[0] is the store path, and args[1] and args[2] are parsed as longs for startTime and
	 * endTime; a missing argument or non-numeric time throws before any work starts.
	 */
	public static void main(String[] args) throws Exception{
		MailIndexGenerator generator = new MailIndexGenerator();
		generator.originDomain = "origin-mail.example";
		generator.setEmlStorePath(args[0]);	
		generator.startTime = Long.parseLong(args[1]);
		generator.endTime = Long.parseLong(args[2]);
		generator.encodeFilePath = true;
		generator.generateMailIndex();
	}

	/**
	 * Several directory names share one id, so alternative names of a mailbox land in the same
	 * folder; cur and new both get 1.
	 */
	private static final Map<String, Integer> folderId = new HashMap<String, Integer>();
	static {
		folderId.put("cur", 1);
		folderId.put("new", 1);
		folderId.put(".Drafts", 2);
		folderId.put(".Sent", 3);
		folderId.put(".Sent Messages", 3);
		folderId.put(".&XfJT0ZAB-", 3);
		folderId.put(".Trash", 4);
		folderId.put(".Deleted Messages", 4);
	}
	/**
	 * Only the keys are consulted; the values are never read.
	 */
	private static final Map<String, Integer> excludeFolderId = new HashMap<String, Integer>();
	static {
		excludeFolderId.put(".Spam", 0);
		excludeFolderId.put("tmp", 0);
	}
	
	@Override
	public List<String> findAccountDir() {
		List<String> result = new ArrayList<String>();
		List<String> folders = Tool.listDirs(getEmlStorePath());
		for (String firstFolder : folders) {
			String[] temp = firstFolder.split(getSplitSeprator());
			LOG.debug("firstFolder:{}, name:{}", firstFolder, temp[temp.length - 1]);
			// A one-character last segment is treated as a bucket directory whose children are
			// accounts, e.g. store/a/alice adds alice while store/bob adds bob directly.
			if (temp[temp.length - 1].length() == 1) {
				List<String> secondFolders = Tool.listDirs(firstFolder);
				for (String secondFolder : secondFolders) {
					LOG.debug("secondFolder:{}, name:{}", secondFolder);
					result.add(secondFolder);
				}
				continue;
			}
			result.add(firstFolder);
		}
		
		return result;
	}
	
	@Override
	public List<MailIndexRecord> getMailIndexRecord(String account, String accountDir) throws Exception {
		List<MailIndexRecord> result = new ArrayList<MailIndexRecord>();
		List<String> dirs = Tool.listDirs(accountDir);
		for (String dir: dirs) {
			File f = new File(dir);
			String name = f.getName();
			// These hold messages themselves rather than subfolders, so they are read as folder 1
			// with a null name and not descended into.
			if (name.equals("cur") || name.equals("new")) {
				result.addAll(Tool.readAllEmls(dir, account, 1, null));
				continue;
			}
			
			Integer fid = null;
			String folderName = null;
			if (folderId.containsKey(name)) {
				fid = folderId.get(name);
				folderName = "NULL";
			} else {
				// Non-dot directories are skipped with a warning; excluded names are skipped
				// silently.
				if (!name.startsWith(".") || excludeFolderId.containsKey(name)) {
					if (!excludeFolderId.containsKey(name))
						LOG.warn("exclude mail dir: {}", f.getAbsolutePath());
					continue;
				}
				// decode the IMAP UTF-7 folder name
				folderName = name.substring(1);
				folderName = Tool.decodeByUtf7(folderName);
				// The six-character prefix is dropped, e.g. "INBOX.Work" becomes "Work".
				if (folderName.startsWith("INBOX.")) {
					folderName = folderName.substring(6);
				}
				LOG.warn("new mail custom dir: {}, {}", folderName, f.getAbsoluteFile());
				// Every custom folder shares id 101; only folderName tells them apart.
				fid = 101;
			}
			result.addAll(Tool.readAllEmls(dir + "/cur", account, fid, folderName));
			result.addAll(Tool.readAllEmls(dir + "/new", account, fid, folderName));
		}
		LOG.debug("account eml size: {} , {} , {}",  account, result.size(), accountDir);
		return result;
	}

}
