/*
 * Keeps the latest progress record for each account in static memory and persists those records as
 * JSON lines in a log directory. init must run first: it reloads the most recently modified file
 * in the directory, then opens a new file named with the current time and copies the loaded
 * records into it. After that, updateMigratedMailInfo replaces a record and appends it to that
 * file. Later lines for the same uid overwrite earlier ones when read back, so the newest file
 * carries the current state of each account.
 */
package com.netease.hmail.server.migrate.remote;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigratedMailLog {
    private static final Logger LOG = LoggerFactory.getLogger(MigratedMailLog.class);
    /**
     * Each update is also written to this named logger, in addition to the file.
     */
    private static final Logger syslog = LoggerFactory.getLogger("migrated.mail.log");

    /**
     * Keyed by uid. The get and update methods are synchronized on the class, and the stored
     * objects are handed out directly.
     */
    private static Map<String, MigratedMailInfo> migratedMails = new HashMap<String, MigratedMailInfo>();
    private static String logDirPath;
    private static String logFileName;

    public static void init(String dirPath) throws Exception {
        logDirPath = dirPath;
        readMigratedMails(logDirPath);
        // Gives a name like mail.<millis>.log. Each run writes to a new file, so the previous
        // run's file is left untouched and becomes the source at the next init unless a newer file
        // appears.
        logFileName = logDirPath + "/mail." + System.currentTimeMillis() + ".log";
        File file = new File(logFileName);
        // Only a newly created file gets the snapshot; if a file with this name already exists,
        // nothing is written.
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            file.createNewFile();
            rewriteLog(file);
        }
    }

    /**
     * Opens in append mode and writes one JSON line per record. On any failure the partial file is
     * deleted and the error is rethrown, so init fails instead of leaving a half-written snapshot.
     */
    private static void rewriteLog(File file) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
            for (MigratedMailInfo info : migratedMails.values()) {
                bw.write(JSON.toJSONString(info));
                bw.newLine();
            }

            bw.flush();
            bw.close();
        } catch (Exception e) {
            LOG.error("write json log failed", e);
            file.delete();
            throw new RuntimeException("write json log failed", e);
        }
    }

    public static synchronized MigratedMailInfo getMigratdMailInfo(String account) {
        return migratedMails.get(account);
    }

    /**
     * The map is updated before the write, so a failed append is only logged while the in-memory
     * state still changes. This needs the file name set by init.
     */
    public static synchronized void updateMigratedMailInfo(MigratedMailInfo info) {
        migratedMails.put(info.getUid(), info);

        // 写入log和文件中
        syslog.info(JSON.toJSONString(info));
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(logFileName), true))) {
            bw.write(JSON.toJSONString(info));
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
            LOG.error("write json log failed", e);
        }
    }

    /**
     * Picks the entry with the greatest modification time among all entries in the directory; on a
     * tie, the earlier one in listing order is kept. Returns null when the directory is missing,
     * unreadable or empty.
     */
    private static File findLatestFile(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        File lastModifiedFile = files[0];
        for (int i = 1; i < files.length; i++) {
            if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                lastModifiedFile = files[i];
            }
        }

        return lastModifiedFile;
    }

    private static void readMigratedMails(String dirPath) throws Exception {
        // The map is cleared first, so a missing or empty directory leaves no records.
        migratedMails.clear();
        File latestFile = findLatestFile(dirPath);
        if (latestFile == null) {
            return;
        }

        try (FileReader fr = new FileReader(latestFile);
                BufferedReader br = new BufferedReader(fr)) {
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                // A line that fails to parse is logged and skipped, while errors opening or
                // reading the file are rethrown.
                try {
                    MigratedMailInfo info = JSON.parseObject(line.trim(), MigratedMailInfo.class);
                    migratedMails.put(info.getUid(), info);
                } catch (Exception e) {
                    LOG.warn("json parse migrated mail info failed, info=" + line.trim(), e);
                }
            }
        } catch (Exception e) {
            LOG.error("read migrated mails failed", e);
            throw e;
        }
    }

    /**
     * Writes the whole map with Java serialization to test.data in the working directory; failures
     * are only logged.
     */
    private static void writeTest() {
        try {
            FileOutputStream fos = new FileOutputStream("test.data");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(migratedMails);
            oos.flush();
            oos.close();
            LOG.info("write log sccessfully");
        } catch (Exception e) {
            LOG.error("write log failed", e);
        }
    }

    public static void main(String[] args) throws Exception {
        // the log file of this run, in the migrated-mail-log-dir of conf/hmail_rpc.xml
        init(MigrateService.parseConfig(null).getRootNode().getString("migrated-mail-log-dir"));
        MigratedMailInfo info = new MigratedMailInfo();
        // Sets the end time to one hour before now (3,600,000 ms).
        info.setEndTime(System.currentTimeMillis() - 3600000L);
        info.setUid("user@college.example");
        updateMigratedMailInfo(info);
        writeTest();
    }
}
