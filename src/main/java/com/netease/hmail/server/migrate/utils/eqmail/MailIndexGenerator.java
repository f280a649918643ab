/*
 * Builds mail index records for a store of Maildir-style account directories, overriding the base
 * class's account discovery and per-account record collection. `main` sets the origin domain,
 * store path, time window and path encoding on one instance, then calls the inherited
 * `generateMailIndex`. `findAccountDir` turns the store layout into a flat list of account
 * directories. `getMailIndexRecord` maps each Maildir subfolder to a folder id and folder name and
 * gathers records through `Tool.readAllEmls`.
 */
package com.netease.hmail.server.migrate.utils.eqmail;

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
     * `args[0]` is the store path, and `args[1]` and `args[2]` are parsed as longs for the time
     * window, so fewer than three arguments or a non-numeric bound throws before any work starts.
     */
    public static void main(String[] args) throws Exception {


        MailIndexGenerator mig = new MailIndexGenerator();
        mig.originDomain = "origin.example";
        mig.setEmlStorePath(args[0]);
        mig.startTime = Long.parseLong(args[1]);
        mig.endTime = Long.parseLong(args[2]);

        mig.encodeFilePath = true;
        mig.generateMailIndex();

    }

    /**
     * Folder ids for known subfolders: `cur` and `new` are the inbox (1), then drafts 2, sent 3
     * and trash 4; unlisted dot folders get 101 further down.
     */
    private static final Map<String, Integer> folderId = new HashMap<String, Integer>();
    /**
     * Only the keys matter here, since the code only calls `containsKey`; listed names are skipped
     * without a warning.
     */
    private static final Map<String, Integer> excludeFolderId = new HashMap<String, Integer>();

    static {
        folderId.put("cur", 1);
        folderId.put("new", 1);
        folderId.put(".Drafts", 2);
        folderId.put(".Sent", 3);
        folderId.put(".Trash", 4);


        excludeFolderId.put(".Spam", 0);
        excludeFolderId.put("tmp", 0);
        excludeFolderId.put(".EQBackup", 0);
        excludeFolderId.put(".EQRelease", 0);
        excludeFolderId.put(".EQTemp", 0);
    }


    @Override
    public List<String> findAccountDir() {
        List<String> result = new ArrayList<String>();
        List<String> folders = Tool.listDirs(getEmlStorePath());


        for (String firstFolder : folders) {
            // `split` treats the separator as a regular expression; the last segment is the
            // directory's own name.
            String[] temp = firstFolder.split(getSplitSeprator());
            LOG.debug("firstFolder:{}, name:{}", firstFolder, temp[temp.length - 1]);

            // single-character directories are hash buckets holding the account directories
            if (temp[temp.length - 1].length() == 1) {
                List<String> secondFolders = Tool.listDirs(firstFolder);
                for (String secondFolder : secondFolders) {
                    LOG.debug("secondFolder:{}, name:{}", secondFolder);
                    result.add(secondFolder);
                }
            } else {
                result.add(firstFolder);
            }

        }

        return result;
    }


    @Override
    public List<MailIndexRecord> getMailIndexRecord(String account, String accountDir) throws Exception {
        List<MailIndexRecord> result = new ArrayList<MailIndexRecord>();

        List<String> dirs = Tool.listDirs(accountDir + "/Maildir");

        for (String dir : dirs) {
            File f = new File(dir);
            String name = f.getName();

            if (name.equals("cur") || name.equals("new")) {
                // Inbox mail gets folder id 1 and a null folder name, while known folders below
                // get the literal string "NULL".
                result.addAll(Tool.readAllEmls(dir, account, 1, null));
            } else {

                Integer fid = null;
                String folerName = null;
                if (folderId.containsKey(name)) {
                    fid = folderId.get(name);
                    folerName = "NULL";

                } else if (name.startsWith(".") && !excludeFolderId.containsKey(name)) {
                    folerName = name.substring(1);
                    folerName = Tool.decodeByUtf7(folerName);
                    LOG.warn("new mail custom dir: {}, {}", folerName, f.getAbsoluteFile());
                    fid = 101;
                } else {
                    if (!excludeFolderId.containsKey(name)) {
                        LOG.warn("exclude mail dir: {}", f.getAbsolutePath());
                    }
                    continue;
                }

                // Folder mail is read from both its `cur` and `new` subdirectories with the same
                // id and name.
                result.addAll(Tool.readAllEmls(dir + "/cur", account, fid, folerName));
                result.addAll(Tool.readAllEmls(dir + "/new", account, fid, folerName));

            }

        }

        LOG.debug("account eml size: {} , {} , {}", account, result.size(), accountDir);
        return result;
    }

}
