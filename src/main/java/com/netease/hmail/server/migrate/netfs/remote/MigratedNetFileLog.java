/*
 * Keeps a per-uid record of migrated net files in memory, backed by an append-only JSON-lines log
 * on disk. init loads the newest file in the given directory into the map, where a later line for
 * a uid replaces an earlier one. It then starts a fresh timestamped log holding one line per
 * loaded entry, so each restart compacts the history. After that, updateMigratedNetFileInfo
 * appends a line and then changes the map, and getMigratedNetFileInfo reads the map; both lock on
 * the class. init must run first because it sets the log path that updates write to.
 */
package com.netease.hmail.server.migrate.netfs.remote;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigratedNetFileLog {

    private static final Logger LOG = LoggerFactory.getLogger(MigratedNetFileLog.class);

    /**
     * Keyed by the uid of each MigratedNetFileInfo, so it holds at most one entry per uid: the
     * last one read or written.
     */
    private static Map<String, MigratedNetFileInfo> migratedNetFile = new HashMap<String, MigratedNetFileInfo>();

    private static String logDirPath;

    private static String logFileName;

    public static void init(String dirPath) throws Exception {

        logDirPath = dirPath;

        // read
        readMigratedNetFiles(logDirPath);

        // new log file
        logFileName = logDirPath + "/" + "migrated.netfile." + System.currentTimeMillis() + ".log";
        // A file created now gets the latest modification time, so the next init's findLatestFile
        // picks it. If a file with this name already exists, nothing is written to it.
        File file = new File(logFileName);
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            try {
                rewriteLog(file);
            } catch (RuntimeException e) {
                // An incomplete snapshot must not become the newest file read by the next init.
                file.delete();
                throw e;
            }
        }
    }

    private static void readMigratedNetFiles(String dirPath) throws Exception {

        // Clearing first means a repeated init keeps no entries that the newest file does not
        // hold.
        migratedNetFile.clear();

        File latestFile = findLatestFile(dirPath);
        if (null == latestFile) {
            LOG.info("Not found any log files in {}", dirPath);
            return;
        }

        FileReader fr = null;
        String line;
        MigratedNetFileInfo info = null;
        try {
            fr = new FileReader(latestFile);
            BufferedReader br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                // A malformed line is logged and skipped rather than aborting the load.
                try {
                    info = JSON.parseObject(line.trim(), MigratedNetFileInfo.class);
                    migratedNetFile.put(info.getUid(), info);
                } catch (Exception ex) {
                    LOG.warn("MigratedNetFIleInfo json parse failed. line={}", line.trim());
                }
            }
        } catch (Exception e) {
            // Open or read failures propagate out of init, so no new log file is created.
            LOG.error("read migrated mails failed", e);
            throw e;
        } finally {
            try {
                if (null != fr) {
                    fr.close();
                }
            } catch (IOException e1) {
                LOG.error("close file reader failed, file={}", latestFile.getAbsoluteFile());
            }
        }
    }

    /**
     * Returns the directory entry with the greatest lastModified, or null if the path lists
     * nothing or cannot be listed. On a tie the entry listed first is kept, since only a strictly
     * newer time replaces it.
     */
    private static File findLatestFile(String dirPath) {

        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (null == files || files.length == 0) {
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

    /**
     * Writes every map entry as one JSON line into the freshly created, empty file. Any failure
     * becomes a RuntimeException so that init can delete the partial file.
     */
    private static void rewriteLog(File file) {

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file, true));
            for (MigratedNetFileInfo info : migratedNetFile.values()) {
                bw.write(JSON.toJSONString(info));
                bw.newLine();
            }
            bw.flush();
        } catch (Exception e) {
            LOG.error("write json log failed", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (null != bw) {
                    bw.close();
                }
            } catch (IOException e) {
                LOG.warn("rewritelog flush/close falied, exception={}", e);
            }
        }
    }

    public synchronized static MigratedNetFileInfo getMigratedNetFileInfo(String account) {
        return migratedNetFile.get(account);
    }

    /**
     * The line is appended before the map is changed, so if the write throws, the in-memory state
     * stays as it was and still matches the log.
     */
    public synchronized static void updateMigratedNetFileInfo(MigratedNetFileInfo info) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(new File(logFileName), true));
            bw.write(JSON.toJSONString(info));
            bw.newLine();
            bw.flush();
        } catch (Exception e) {
            LOG.error("write json log failed, exception={}", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (null != bw) {
                    bw.close();
                }
            } catch (IOException e) {
                LOG.warn("flush/close failed, info={}, path={}, exception={}", JSON.toJSONString(info), logFileName, e);
            }
        }
        migratedNetFile.put(info.getUid(), info);
    }
}
