/*
 * Builds net-disk index records for account directories on disk. findAccountDir takes the
 * directories two levels below four fixed roots as accounts and caches their paths in
 * accountDir.info. getDiskIndexRecord walks each account's data subtree, making one
 * DiskIndexRecord per file with its folder path below data. main hands control to the inherited
 * generateDiskIndex.
 */
package com.netease.hmail.server.migrate.utils.postfix;

import com.netease.hmail.server.migrate.utils.tool.BaseDiskIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.DiskIndexRecord;
import com.netease.hmail.server.migrate.utils.tool.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskIndexGenerator extends BaseDiskIndexGenerator {
    public final static Logger LOG = LoggerFactory.getLogger(DiskIndexGenerator.class);

    public static void main(String[] args) throws Exception {
        LOG.info("start...");
        DiskIndexGenerator generator = new DiskIndexGenerator();
        generator.generateDiskIndex();
    }

    @Override
    public List<String> findAccountDir() {
        // 找到每个账号的文件夹,结果缓存在accountDir.info
        try {
            List<String> needToFindDirs = new ArrayList<>();

            // An existing cache is returned as is, so a rescan needs the file deleted;
            // MailIndexGenerator uses the same name, so both share it when run from one directory.
            if (new File("accountDir.info").exists()) {
                LOG.info("alread existed accountDir.info");
                return Tool.readList("accountDir.info");
            }
            // the same roots as postfix.MailIndexGenerator
            needToFindDirs.add("/export/mailbox/Staff");
            needToFindDirs.add("/export/mailbox/Teacher");
            needToFindDirs.add("/export/mailbox/Dept");
            needToFindDirs.add("/export/mailbox/Student");
            List<String> result = new ArrayList<>();
            for (String dir : needToFindDirs) {
                List<String> folders = Tool.listDirs(dir);
                LOG.info("first folder size: {},{}", dir, folders.size());
                // Each root holds one intermediate level, and every directory under it counts as
                // an account folder, e.g. "/export/mailbox/Staff/a/user1".
                for (String firstFolder : folders) {
                    List<String> accountFolders = Tool.listDirs(firstFolder);
                    LOG.info("accountFolders folder size: {},{}", firstFolder, accountFolders.size());
                    for (String accountFolder : accountFolders) {
                        // The split only feeds the log line; the full path is what is stored.
                        String[] temp = accountFolder.split(getSplitSeprator());
                        LOG.info("accountFolder:{}, name:{}", accountFolder, temp[temp.length - 1]);
                        result.add(accountFolder);
                    }
                }
            }
            Tool.writeList(result, "accountDir.info");
            return result;
        } catch (Exception e) {
            // Any failure is logged and null is returned.
            LOG.info("", e);
        }
        return null;
    }

    @Override
    public List<DiskIndexRecord> getDiskIndexRecord(String account, String accountDir) throws Exception {
        List<DiskIndexRecord> result = new ArrayList<>();
        LOG.info("accountdir: {}", accountDir);

        // The walk starts at accountDir+"/data", so files outside it are not indexed.
        processFolder(account, accountDir, "/data", result); // 开始Folder,递归
        return result;
    }

    /*
     * 递归收集账号文件夹下relative目录及其子目录中的所有文件
     */
    private void processFolder(String account, String accountDir, String relative, List<DiskIndexRecord> result) {// relative为开始Folder
        LOG.info("accountdir: {},relative: {}", accountDir, relative);
        // 所有（文件）
        List<String> files = Tool.listFiles(accountDir + relative);
        for (String file : files) {
            File f = new File(file);

            // 文件所在的相对文件夹
            int index = file.lastIndexOf("/");
            // This is the file's directory below accountDir+"/data", with both slashes, as the
            // net-disk importer expects: "/" for "/m/a/data/y.txt", "/x/" for "/m/a/data/x/y.txt".
            String folderName = file.substring((accountDir + "/data").length(), index + 1);
            LOG.info("folderName: {}, file: {}", folderName, file);

            // Both time arguments receive the file's last-modified time.
            DiskIndexRecord record = new DiskIndexRecord(account, f.getName(), file, folderName, f.lastModified(), f
                    .lastModified());
            result.add(record);
        }

        // 递归所有文件夹(记录所有文件夹，再找到文件夹里面的文件)
        List<String> folders = Tool.listDirs(accountDir + relative);
        if (folders.size() <= 0) {// 文件夹内无文件夹
            return;
        }

        for (String folder : folders) {
            // Cuts the parent prefix off the child's full path: accountDir "/m/a", relative
            // "/data" and folder "/m/a/data/x" give "/x", so the next call uses "/data/x".
            String f = folder.substring((accountDir + relative).length());
            LOG.info("folder: {}, f: {}", folders, f);
            processFolder(account, accountDir, relative + f, result);
        }
    }
}
