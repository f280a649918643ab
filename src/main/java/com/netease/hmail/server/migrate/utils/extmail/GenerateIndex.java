/*
 * Writes a tab-separated mail index to `mail.index` from a tree of Maildir accounts listed one per
 * line in the file `users`. For each account, the top-level `cur`, `new` and `tmp` directories are
 * indexed as INBOX, then each dot-prefixed subfolder's `cur`, `new` and `tmp`. `processEml`
 * resolves the folder id and name and emits one row per file through `flushMailIndex`, and all of
 * them share one writer that is closed at the end.
 */
package com.netease.hmail.server.migrate.utils.extmail;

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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateIndex {
    private static final Logger LOG = LoggerFactory.getLogger(GenerateIndex.class);
    /**
     * Known folder ids; any dot folder missing from this map gets id 101 and a decoded name in
     * `processEml`.
     */
    private static final Map<String, Integer> folderId = new HashMap<String, Integer>();

    /**
     * Relative path, so the index is written to the working directory.
     */
    private static String pathOfExport = "mail.index";

    private static String mailPath = "/data/5/203.0.113.10/mailsite.example/";

    static {
        folderId.put("INBOX", 1);
        folderId.put(".Drafts", 2);
        folderId.put(".Sent", 3);
        folderId.put(".Trash", 4);
        folderId.put(".Junk", 5);
    }

    /**
     * Charset used only to decode custom folder names in `processEml`.
     */
    private static Charset imapUTF7 = new ImapUTF7("imap-utf-7", new String[0]);

    public static void main(String[] args) throws Exception {
        // The account name is appended straight to this path, so the argument must end with a
        // separator.
        mailPath = args[0];
        executeExport();
    }

    public static void executeExport() throws Exception {

        Set<String> users = initUserSet();
        LOG.debug("init user successfully, count={}", users.size());

        // One writer for the whole run; closing it in `finally` keeps the rows already written if
        // an account fails.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathOfExport), "UTF-8"));
        try {

        for (String account : users) {

            String path = mailPath + account + "/" + "Maildir/";

            File file = new File(path);

            System.out.println("Maidir/ :" + path);
            // `list()` returns null when the path is not a readable directory, so accounts without
            // a Maildir are skipped.
            if (file == null || file.list() == null) continue;

            processEml(account, "INBOX", path + "cur/", folderId.get("INBOX"), bw);
            processEml(account, "INBOX", path + "new/", folderId.get("INBOX"), bw);
            processEml(account, "INBOX", path + "tmp/", folderId.get("INBOX"), bw);

            for (String f : file.list()) {

                if (".".equals(f) || "..".equals(f)) {
                    continue;
                }

                // Only dot-prefixed entries are folders; plain entries such as `cur`, `new` and
                // `tmp` were handled above.
                if (!f.startsWith(".")) {
                    continue;

                }

                // 其他文件夹的邮件

                processEml(account, f, path + f + "/cur/", folderId.get(f), bw);
                processEml(account, f, path + f + "/new/", folderId.get(f), bw);
                processEml(account, f, path + f + "/tmp/", folderId.get(f), bw);

            }
        }
        } finally {
            bw.close();
        }

    }

    /**
     * A null `fid` means the folder is not in `folderId`, so it becomes 101 with a decoded name;
     * known folders get the literal name "NULL". A folder path that cannot be listed writes
     * nothing.
     */
    private static void processEml(String account, String folderName, String folderPath, Integer fid, BufferedWriter bw) throws IOException {

        String fname = null;

        if (fid == null) {
            fid = 101;

            // drop the leading '.' delimiter; the remaining name is IMAP UTF-7 encoded
            String imap_utf7_str = folderName.substring(1);
            // The name is taken as ASCII bytes and decoded, e.g. `.Work` becomes `Work` before
            // decoding.
            CharBuffer result = imapUTF7.decode(ByteBuffer.wrap(imap_utf7_str.getBytes("US-ASCII")));
            fname = result.toString();

        } else {
            fname = "NULL";
        }

        File mailDir = new File(folderPath);


        System.out.println("folderpath: " + folderPath);
        if (mailDir == null || mailDir.list() == null) {
            return;
        }


        for (String emlPath : mailDir.list()) {

            if (".".equals(emlPath) || "..".equals(emlPath)) {
                continue;
            }

            // The part before the first dot is used as the time and the second part as a fallback,
            // e.g. `1500000000.M1P2.host` gives `1500000000` and `M1P2`.
            String[] arr = emlPath.split("\\.");

            System.out.println("emlpath: " + emlPath);
            String timeStr = arr[0];
            LOG.info("item:{} {} {} {} {}", account, fid, fname, emlPath, timeStr);
            System.out.println("account: " + account + ", fid: " + fid + ", fname: " + fname);
            flushMailIndex(account, fid, fname, folderPath + emlPath, timeStr, arr[1], bw);


        }


    }

    /**
     * The columns are: account, 0, folder id, folder name, path, time in milliseconds, 3, 1, 0, 0,
     * draft flag, 0. Folder name and path are URL-encoded, so white space in them cannot split the
     * row.
     */
    private static void flushMailIndex(String accountName, int folderID, String folderName, String filePath,
                                       String indexTime, String indexTime2, BufferedWriter bw) throws IOException {

        StringBuilder sb = new StringBuilder();
        sb.append(accountName).append("\t").append(0).append("\t");
        sb.append(folderID).append("\t").append(URLEncoder.encode(folderName, "UTF-8")).append("\t");
        sb.append(URLEncoder.encode(filePath, "UTF-8")).append("\t");
        if (indexTime == null) {
            sb.append(-1).append("\t");
            LOG.debug("indexTime is null,userName={}" + accountName);
        } else {
            try {
                // Seconds become milliseconds, e.g. 1500000000 becomes 1500000000000; if the first
                // part is not numeric, the second part is tried, and if that also fails,
                // `NumberFormatException` propagates.
                sb.append(Long.parseLong(indexTime) * 1000L).append("\t");
            } catch (Exception e) {
                sb.append(Long.parseLong(indexTime2) * 1000L).append("\t");
            }
        }
        sb.append(3).append("\t");
        sb.append(1).append("\t");
        sb.append(0).append("\t").append(0).append("\t");
        // The draft flag is 1 only for folder id 2.
        if (folderID == 2) {
            sb.append(1).append("\t");
        } else {
            sb.append(0).append("\t");
        }
        sb.append(0).append("\r\n");
        bw.write(sb.toString());
        // Flushing per row makes each row reach the file as soon as it is built.
        bw.flush();
    }

    /**
     * Reads `users` from the working directory, one account per trimmed line; duplicates collapse,
     * and iteration order is unspecified.
     */
    private static Set<String> initUserSet() throws Exception {
        String mailsPath = "users";
        Set<String> set = new HashSet<String>();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mailsPath))));
        String line = null;
        while ((line = br.readLine()) != null) {
            set.add(line.trim());
        }
        br.close();
        return set;
    }

}
