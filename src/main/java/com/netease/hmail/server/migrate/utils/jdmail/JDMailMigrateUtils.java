/*
 * Builds tab-separated mail index files from a mail store laid out as
 * root/domain/account/folder/message. For each entry in domains it opens one UTF-8 output file and
 * walks every account directory with generateAccountMailMigrateIndex. That method loads the
 * account's jdwa/folder.tab into a map and recurses into directories named as system folders or
 * listed in that map. It writes one line per message file through flushMailIndex. A failure in one
 * account or subfolder is logged and the scan goes on, and domains must be set before
 * generateMailMigrateIndex runs, as main does with a single domain.
 */
package com.netease.hmail.server.migrate.utils.jdmail;

import com.netease.hmail.dao.ServiceFactory;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDMailMigrateUtils {
    private static final Logger LOG = LoggerFactory.getLogger(JDMailMigrateUtils.class);

    /**
     * Output files are created in the working directory as this name plus "." plus the domain,
     * e.g. "mail.jd.index.mail-domain.example", and an existing file is overwritten.
     */
    private String indexFileName = "mail.jd.index";
    private static String TEMPLATE_FILE_SUFFIX = ".template";
    private static String EML_FILE_SUFFIX = ".msg";
    private static String JD_USER_DEFINE_FOLDER_MAP_FILE = "jdwa/folder.tab";
    private static Integer USER_DEFINE_FOLDER_ID = 120;

    private String[] domains; //only those mails under this domains will be migrated
    /**
     * Keys are directory names under an account; "template" counts as a system folder yet gets the
     * user-defined id 120, and like every system folder its records carry the folder name "NULL".
     */
    private static Map<String, Integer> sysFolders = new HashMap<> (); //map sys folder name to hmail sys folder id
    static {
        sysFolders.put("mailbox", 1);
        sysFolders.put("out",3);
        sysFolders.put("draft", 2);
        sysFolders.put("trash", 4);
        sysFolders.put("spam", 5);
        sysFolders.put("template", USER_DEFINE_FOLDER_ID);
    }

    public void generateMailMigrateIndex (String path) {
        BufferedWriter bw = null;
        try {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                LOG.warn("error path: {}", path);
                throw new Exception("error path");
            }

            if (domains == null) {
                LOG.warn("need domain.");
                throw new Exception("no domains");
            }

            for (String domain : domains) {
                try {
                    File domainDir = new File(path + "/" + domain);
                    // listFiles returns null when the domain directory is missing or unreadable,
                    // and that domain is then skipped without creating its output file.
                    File[] accDirs = domainDir.listFiles();
                    if (accDirs == null) {
                        LOG.warn("domain directory not readable, {}", domainDir.getAbsolutePath());
                        continue;
                    }
                    // One writer per domain is shared by every account and folder call below and
                    // closed in the finally before the next domain opens its own.
                    bw = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(indexFileName + "." + domain), "UTF-8"));

                    for (File accDir : accDirs) {
                        if (!accDir.isDirectory()) {
                            LOG.debug("not user directory, {}", accDir.getAbsoluteFile());
                            continue;
                        }
                        String accName = accDir.getName();
                        try {
                            // Each account starts with an empty folder map, so folder.tab entries
                            // of one account never reach another.
                            generateAccountMailMigrateIndex(accName, accDir, bw, new HashMap<String, String>());
                        } catch (Exception e) {
                            LOG.warn("generate mail index failed, account={}, dir={}",
                                    accName, accDir.getAbsolutePath());
                        }
                    }
                } finally {
                    if (bw != null) {
                        try {
                            bw.flush();
                            bw.close();
                        } catch (Exception e) {
                            //nothing to do
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error(ex.getLocalizedMessage(), ex);
        }
    }

    private void generateAccountMailMigrateIndex(String accName, File accDir, BufferedWriter bw,
                                                 Map<String, String> userDefFolders) {
        // The folder.tab map is filled at the account level and handed down to the folder calls.
        File userDefFodlerFile = new File(accDir.getAbsoluteFile() + "/" + JD_USER_DEFINE_FOLDER_MAP_FILE);
        BufferedReader br = null;

        // In the recursive calls this path is looked up under the mail folder instead, and
        // anything found there is added to the same shared map.
        if (userDefFodlerFile.exists()) {
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(userDefFodlerFile)));

                String line = null;
                while ((line = br.readLine()) != null) {
                    // Each line splits on whitespace into directory name and display name; a later
                    // duplicate key overwrites the earlier one, and a one-token line throws into
                    // the catch below, keeping the entries already read.
                    String[] args = line.split("\\s+");
                    userDefFolders.put(args[0], args[1]);
                }
            } catch (Exception ex) {
                LOG.warn("{}", ex.toString(), ex);
            } finally {
                if (br != null) {
                    try {br.close();} catch (IOException e) {}
                }
            }
        }

        //scan each file under the account directory
        Integer folderID;
        String folderName;
        for (File file : accDir.listFiles()) {
            if (file.isDirectory()) {
                //only collect mail migrate information under system folder or user defined folder
                if (sysFolders.keySet().contains(file.getName())||
                       userDefFolders.keySet().contains(file.getName())) {
                    try {
                        generateAccountMailMigrateIndex(accName, file, bw, userDefFolders);
                    } catch (Exception ex) {
                       LOG.error("failed on sub folder, account={}, dir={}, cause={}",
                               accName, file.getAbsolutePath(), ex);
                    }
                }
                continue;
            }

            // At the account level accDir's name equals accName, so only files inside recognised
            // folders become index lines.
            if (accDir.getName().equals(accName)) {
                //files directly under the account directory are skipped
                continue;
            }

            // Example: a file in ".../trash" gives id 4 and name "NULL"; a file in a directory
            // "f1" mapped by folder.tab to "Work" gives id 120 and "Work".
            boolean isSysFolder = sysFolders.containsKey(accDir.getName());
            folderID = isSysFolder ? sysFolders.get(accDir.getName()) : USER_DEFINE_FOLDER_ID;
            folderName = isSysFolder ? "NULL":userDefFolders.get(accDir.getName());

            try {
                // The account directory name must contain '@', and only the part before it is
                // written, e.g. "user1@mail-domain.example" becomes "user1".
                flushMailIndex(accName.substring(0, accName.indexOf('@')),
                        folderID, folderName, file.getAbsolutePath(), bw);
            } catch (IOException e) {
                LOG.error("flush mail index failed, file={}, cause={}", file.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Writes one CRLF-terminated line of twelve tab-separated fields: local part, 0, folder id,
     * URL-encoded folder name, URL-encoded path, -1, 3, 1, 0, 0, a draft flag, 0. URL encoding
     * turns "/" into "%2F" and a tab into "%09", so no name or path can break the columns.
     */
    private void flushMailIndex(String accountName, int folderID,
                                String folderName, String filePath, BufferedWriter bw) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(accountName).append("\t0\t");
        sb.append(folderID).append("\t").append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
        sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
        sb.append(-1).append("\t"). append(3).append("\t");
        sb.append(1).append("\t");
        sb.append("0\t0\t");
        // The draft flag is 1 only for folder id 2, which sysFolders gives to "draft".
        if (folderID == 2) //draft
            sb.append("1\t");
        else
            sb.append("0\t");
        sb.append("0").append("\r\n");

        bw.write(sb.toString());
        // Flushing after each line keeps the file complete up to the last message written if a
        // later step fails.
        bw.flush();
    }

    public static void main (String[] args) throws Exception {
        if (args.length <= 0)  {
            System.out.println("usage: JDMailMigrateUtils path_to_store");
            return;
        }

        ServiceFactory.initialize();
        JDMailMigrateUtils util = new JDMailMigrateUtils();
        util.domains = new String[1];
        util.domains[0] = "mail-domain.example";
        util.generateMailMigrateIndex(args[0]);
        System.exit(0);
    }
}
