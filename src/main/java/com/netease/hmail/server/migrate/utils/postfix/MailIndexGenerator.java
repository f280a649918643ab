/*
 * Produces mail index records from Maildir-style account directories. findAccountDir finds
 * accounts two levels below four roots and caches them in accountDir.info. getMailIndexRecord
 * turns the files in the account root's cur and new into inbox records and passes every file in a
 * dot-prefixed subdirectory's cur and new to process. process maps known folder names to system
 * ids, makes custom records for ".USER." folders and drops the rest. main sets the time range and
 * path encoding on the inherited generator before generateMailIndex runs.
 */
package com.netease.hmail.server.migrate.utils.postfix;

import com.netease.hmail.server.migrate.utils.tool.MailIndexRecord;
import com.netease.hmail.server.migrate.utils.tool.MultiThreadMailIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.Tool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailIndexGenerator extends MultiThreadMailIndexGenerator {
    public static final Logger LOG = LoggerFactory.getLogger(MailIndexGenerator.class);

    /**
     * Lookup is exact and case-sensitive: ".Sent" and ".sent" are both listed, but ".SENT" would
     * count as non-standard. Several spellings share one id, e.g. ".Deleted Items" and ".Trash"
     * both give 4.
     */
    private static Map<String, Integer> systemFolder = new HashMap<String, Integer>();

    static {
        systemFolder.put(".DraftItems", 2);
        systemFolder.put(".Drafts", 2);

        systemFolder.put(".SentItems", 3);
        systemFolder.put(".Sent Items", 3);
        systemFolder.put(".Sent", 3);
        systemFolder.put(".sent", 3);
        systemFolder.put(".Sent Messages", 3);

        systemFolder.put(".Trash", 4);
        systemFolder.put(".Deleted Messages", 4);
        systemFolder.put(".Deleted Items", 4);

        systemFolder.put(".Spam", 5);
        systemFolder.put(".Junk", 5);
    }

    public static void main(String[] args) throws Exception {
        LOG.info("start...");
        MailIndexGenerator generator = new MailIndexGenerator();
        // main needs two arguments that parse as long; they are stored as startTime and endTime.
        generator.startTime = Long.parseLong(args[0]);
        generator.endTime = Long.parseLong(args[1]);
        generator.encodeFilePath = true;
        generator.generateMailIndex();
    }

    @Override
    public List<String> findAccountDir() {
        /*
         * 根据需要迁移的目录找到每个账号的文件夹,结果缓存在accountDir.info
         */
        try {
            List<String> needToFindDirs = new ArrayList<>();

            // Same cache file as DiskIndexGenerator; delete it to rescan.
            if (new File("accountDir.info").exists()) {
                LOG.info("alread existed accountDir.info");
                return Tool.readList("accountDir.info");
            }

            needToFindDirs.add("/export/mailbox/Staff");
            needToFindDirs.add("/export/mailbox/Teacher");
            needToFindDirs.add("/export/mailbox/Dept");
            needToFindDirs.add("/export/mailbox/Student");
            List<String> result = new ArrayList<>();
            for (String dir : needToFindDirs) {
                List<String> folders = Tool.listDirs(dir);
                LOG.info("first folder size: {},{}", dir, folders.size());
                for (String firstFolder : folders) {
                    List<String> accountFolders = Tool.listDirs(firstFolder);
                    LOG.info("accountFolders folder size: {},{}", firstFolder, accountFolders.size());
                    for (String accountFolder : accountFolders) {
                        String[] temp = accountFolder.split(getSplitSeprator());
                        LOG.info("accountFolder:{}, name:{}", accountFolder, temp[temp.length - 1]);
                        result.add(accountFolder);
                    }
                }
            }
            Tool.writeList(result, "accountDir.info");
            return result;
        } catch (Exception e) {
            LOG.info("", e);
        }
        return null;
    }

    @Override
    public List<MailIndexRecord> getMailIndexRecord(String account, String accountDir) throws Exception {
        /*
         * 账号根目录下的cur和new为收件箱,以"."开头的子目录为系统文件夹或自定义文件夹
         */

        List<MailIndexRecord> result = new ArrayList<>();

        List<String> mailDirs = new ArrayList<>();
        mailDirs.add(".");

        List<String> files = null;

        // 收件箱 cur
        files = Tool.listFiles(accountDir + "/cur");
        for (String file : files) {
            // Messages in both cur and new of the account root go to system folder 1.
            result.add(MailIndexRecord.createSystemRecord(account, 1, file, new File(file).lastModified()));
        }

        // 收件箱 new
        files = Tool.listFiles(accountDir + "/new");
        for (String file : files) {
            result.add(MailIndexRecord.createSystemRecord(account, 1, file, new File(file).lastModified()));
        }

        // get other folders 自定义，其他文件夹
        List<String> folders = Tool.listDirs(accountDir);
        for (String folder : folders) {
            String folderName = Tool.getFolderLastName(folder, "/");

            // Directories without a leading ".", such as cur and new, are skipped here because
            // their files were handled above.
            if (folderName.startsWith(".")) { // "."表示子目录
                LOG.info("other folder: {},{}", account, folder);
                files = Tool.listFiles(folder + "/cur");
                for (String file : files) {
                    process(account, folderName, file, result);
                }

                files = Tool.listFiles(folder + "/new");
                for (String file : files) {
                    process(account, folderName, file, result);
                }
            }
        }
        return result;
    }

    private void process(String account, String folderName, String file, List<MailIndexRecord> result)
            throws UnsupportedEncodingException {
        // System names are checked before the ".USER." prefix, so a listed name always wins.
        if (MailIndexGenerator.systemFolder.containsKey(folderName)) {
            // Spam (id 5) is dropped, so ".Spam" and ".Junk" add no records.
            if (MailIndexGenerator.systemFolder.get(folderName) == 5) {
                return;
            }
            result.add(MailIndexRecord.createSystemRecord(account, MailIndexGenerator.systemFolder.get(folderName),
                    file, new File(file).lastModified()));
        } else {
            if (folderName.startsWith(".USER.")) {
                LOG.info("user custom folder origin: {} {}", folderName, file);
                // The converted name, not the raw directory name, goes into the custom record.
                folderName = Tool.converFolderName(folderName);
                result.add(MailIndexRecord.createCustomRecord(account, folderName, file, new File(file)
                        .lastModified()));
            } else {
                // Any other dot folder is only logged, and its messages are not indexed.
                LOG.info("not standard folder: {}", file);
            }
        }
    }
}
