/*
 * Turns a listing of account mail directories into one tab-separated index of mail files,
 * mail.migrate.index in the working directory. generateMailIndex reads the listing, loads the
 * optional exclude list, and maps each account found on a line ending in cn/Mail to its directory.
 * browseUserAccountPath then walks each account's Index subfolders and hands every .index file to
 * parseDotIndex, sharing one writer across all of them. parseDotIndex cuts fixed 256-byte records
 * into mail file names, drops excluded ones and picks a folder id from the folder's name, and
 * flushMailIndex writes one line per mail. The exclude set is filled before any record is checked
 * against it.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.common.utils.StringUtils;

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

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EYouMailMigrateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(EYouMailMigrateUtils.class);

    /**
     * Each .index record is 256 bytes, and the mail file name sits in the 15 bytes at offsets 224
     * through 238 of a record.
     */
    private static final int MAIL_SEG_LEN = 256;
    private static final int MAIL_ID_START = 224;
    private static final int MAIL_ID_LEN = 15;

    private static String[] sysFolders = { "Junk", "Sent", "Inbox", "Draft" };
    private static String[] excludeFolders = { "lost+found", "Spam" };

    private String prefix = "";
    private String excludeFile = null;

    /**
     * Full mail paths (maildir plus file name, before the prefix is stripped), filled by
     * fillExclude and checked in parseDotIndex.
     */
    private Set<String> excludeRecords = new HashSet<String>();

    private String INDEX_FILE_NAME = ".index";

    // for delta mails
    private Set<String> deltaMail = new HashSet<String>();
    private boolean delta = false;// 是否是增补邮件

    public void generateMailIndex(String findfile) {
        BufferedReader br = null;

        // account-accountPath
        Map<String, String> accounts = new HashMap<String, String>();
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(findfile), "UTF-8"));
            String line = null;
            Pattern pattern = Pattern.compile(".*cn/Mail$");
            Matcher m = null;

            // Loaded before any account is walked, so the exclude set is complete when
            // parseDotIndex checks records.
            fillExclude();
            
            while ((line = br.readLine()) != null) {
                try {
                    if (line.isEmpty()) {
                        continue;
                    }

                    m = pattern.matcher(line);
                    if (!m.matches()) {
                        // 此行不符合正则表达式要求，跳过
                        continue;
                    }
                    LOG.info("selected line:{}", line);

                    String[] args = line.split("/");
                    String account = null;
                    for (String arg : args) {
                        if (arg.contains("@")) {
                            account = arg;
                            break;
                        }
                    }
                    if (account == null) {
                        LOG.debug("[No-Account-Line] {}", line);
                        continue;
                    }

                    String accPath = line.substring(0, line.length() - "/Mail".length());
                    LOG.info("{}=>{}", account, accPath);
                    // A later line for the same account replaces the earlier path.
                    accounts.put(account, accPath);
                } catch (Exception e) {
                    // A bad line is logged and reading goes on with the next one.
                    LOG.error("[Line_ERR] {}, cause={}", line, e);
                }
            } // read line done.
            LOG.info("account size={}", accounts.size());
            browseUserAccountPath(accounts);
        } catch (Exception ex) {
            LOG.info("{}", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Each non-empty line is one full mail path, compared as is with maildir plus file name. With
     * no exclude file set, nothing is loaded.
     */
    private void fillExclude() throws Exception {
        if (excludeFile == null) {
            return;
        }
        
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(this.excludeFile), "UTF-8"));
        String line = null;
        while ((line = br.readLine()) != null) {
            if (StringUtils.isNotEmpty(line)) {
                this.excludeRecords.add(line);
            }
        }
        
        br.close();
        LOG.info("exclude records count: {}", this.excludeRecords.size());
    }

    private static final String MAIL_INDEX_FILE = "mail.migrate.index";

    private void browseUserAccountPath(Map<String, String> accountPaths) {
        BufferedWriter bw = null;
        try {
            // Opened without append, so each run replaces the previous file. Accounts come out in
            // HashMap order, not input order.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(MAIL_INDEX_FILE), "UTF-8"));
            for (Map.Entry<String, String> entry : accountPaths.entrySet()) {
                String account = entry.getKey();
                String path = entry.getValue();

                // 遍历Index下的目录
                File indexdir = new File(path + "/Index");
                if (!indexdir.exists() || !indexdir.isDirectory()) {
                    LOG.error("[DIR_NOT_EXIST] dir={}", path);
                    continue;
                }

                String mailpath = path + "/Mail/";
                File indexfile = null;
                // Plain files in Index are passed over by the missing .index check below.
                for (File sysdir : indexdir.listFiles()) {
                    // A folder is skipped only when it is in excludeFolders and not one of the
                    // system folders.
                    if (!ArrayUtils.contains(sysFolders, sysdir.getName())
                            && ArrayUtils.contains(excludeFolders, sysdir.getName())) {
                        // 排除列表中的目录需要跳过
                        LOG.error("[NOT_SYS_FOLDER] dir={}", sysdir.getAbsolutePath());
                        continue;
                    }

                    indexfile = new File(sysdir.getAbsolutePath() + "/.index");
                    if (!indexfile.exists()) {
                        continue;
                    }

                    // 解析.index文件，并写入目标文件
                    try {
                        // A failure in one .index file is logged and the remaining folders still
                        // run; lines already written for it stay in the output.
                        parseDotIndex(account, indexfile.getAbsolutePath(), mailpath, bw);
                    } catch (Exception ex) {
                        LOG.error("parse {} failed,  cause={}", indexfile.getAbsolutePath(), ex);
                    }
                } // for.
            }
        } catch (IOException ex) {
            LOG.error("write {} failed, cause={}", MAIL_INDEX_FILE, ex);
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void parseDotIndex(String account, String dotIndexPath, String maildir, BufferedWriter bw) throws Exception {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(dotIndexPath));
            byte[] buf = new byte[1024];
            // Only whole records are read; a trailing fragment shorter than 256 bytes is left
            // unread.
            while (dis.available() >= MAIL_SEG_LEN) {
                dis.read(buf, 0, MAIL_SEG_LEN);
                // Bytes are decoded with the platform default charset.
                String eml = new String(buf, MAIL_ID_START, MAIL_ID_LEN);
                String mailpath = maildir + eml;

                if (this.excludeFile != null && this.excludeRecords.contains(mailpath)) {
                    LOG.info("[migrated] {}", mailpath);
                    continue;
                }

                // 判断目录
                String folderName = "NULL";
                int folderId = 0;
                // Only the name of the folder holding the .index file is compared.
                String dirName = new File(dotIndexPath).getParentFile().getName();
                // Inbox 1, Draft 2, Sent 3, Junk 4; any other folder gets id 120 and carries its
                // own name, while system folders keep the name NULL.
                if ("Junk".equals(dirName)) {
                    folderId = 4;
                } else if ("Sent".equals(dirName)) {
                    folderId = 3;
                } else if ("Inbox".equals(dirName)) {
                    folderId = 1;
                } else if ("Draft".equals(dirName)) {
                    folderId = 2;
                } else { // 非系统目录
                    String[] tmp = dotIndexPath.split("/");
                    // The second-to-last '/' segment of the .index path is the folder holding it,
                    // e.g. Work for .../Index/Work/.index.
                    folderName = tmp[tmp.length - 2];
                    folderId = 120;
                }

                flushMailIndex(account.split("@")[0], folderId, folderName, mailpath.substring(prefix.length()), bw);
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            if (dis != null) {
                dis.close();
            }
        }
    }

    /**
     * Writes 12 tab-separated fields ending in CRLF, the folder name URL-encoded. The next-to-last
     * field is 1 only for Draft (id 2).
     */
    private void flushMailIndex(String accountName, int folderID, String folderName,
            String filePath, BufferedWriter bw) throws IOException {
        // For account user, Inbox and path /x/Mail/abc, the line is user, 0, 1, NULL, /x/Mail/abc,
        // -1, 3, 1, 0, 0, 0, 0 joined by tabs.
        StringBuilder sb = new StringBuilder();
        sb.append(accountName).append("\t0\t"); // account
        sb.append(folderID).append("\t").append(URLEncoder.encode(folderName, "UTF-8")).append("\t"); // folder
        sb.append(filePath).append("\t"); // file path
        sb.append(-1).append("\t")
            .append(3).append("\t"); // type
        sb.append(1).append("\t"); // read flag
        sb.append("0\t0\t"); // start aid, end aid
        if (folderID == 2) { // draft
            sb.append("1\t");
        } else {
            sb.append("0\t");
        }
        sb.append("0").append("\r\n");
        bw.write(sb.toString());// 数据
        // Flushed per line, so records written so far reach the file even if a later .index fails.
        bw.flush();
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getINDEX_FILE_NAME() {
        return INDEX_FILE_NAME;
    }

    public void setINDEX_FILE_NAME(String iNDEX_FILE_NAME) {
        INDEX_FILE_NAME = iNDEX_FILE_NAME;
    }

    /**
     * args[0] is the path of the directory listing; prefix stays empty, so mail paths are written
     * whole.
     */
    public static void main(String[] args) {
        EYouMailMigrateUtils test = new EYouMailMigrateUtils();
        test.generateMailIndex(args[0]);
    }
}
