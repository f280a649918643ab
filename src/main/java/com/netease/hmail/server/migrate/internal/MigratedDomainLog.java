/*
 * Keeps an in-memory map of migrated-domain records keyed by domain name and persists it as JSON
 * lines in a log directory. init must run first: it reloads the map from the most recently
 * modified file in the directory, then starts a new timestamped file seeded with a snapshot of the
 * map, so the newest file holds the full state. updateMigratedDomainInfo then changes the map and
 * appends the record both to that file and to the migrated.mail.log logger, while lookups read
 * only the map.
 */
package com.netease.hmail.server.migrate.internal;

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

public class MigratedDomainLog {

    private static final Logger LOG = LoggerFactory.getLogger(MigratedDomainLog.class);
    
    private static final Logger syslog = LoggerFactory.getLogger("migrated.mail.log");

    /**
     * The public accessors guard this map with the class monitor; during a reload, a later line
     * for the same domain replaces an earlier one.
     */
    private static Map<String, MigratedDomainInfo> migratedDomains = new HashMap<>();

    private static String logDirPath;
    
    private static String logFileName;

    public static void init(String dirPath) throws Exception {
        logDirPath = dirPath;
        // The latest file is read before the new file is created, so the fresh file is never
        // picked as the latest.
        readMigratedDomains(logDirPath);
        logFileName = logDirPath + "/domain." + System.currentTimeMillis()
                + ".log";
        File file = new File(logFileName);
        // If a file with the same millisecond name already exists, no snapshot is written and
        // later updates simply append to that file.
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            rewriteLog(file);
        }
    }
    
    public static synchronized MigratedDomainInfo getMigratdDomainInfo(String domain) {
        return migratedDomains.get(domain);
    }
    
    public static synchronized void updateMigratedDomainInfo(MigratedDomainInfo info) {
        // The map is updated even if the file write below fails; that failure is only logged.
        migratedDomains.put(info.getDomainName(), info);
        syslog.info(JSON.toJSONString(info));
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
                    logFileName), true));
            bw.write(JSON.toJSONString(info));
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
            LOG.error("write json log failed", e);
        }
    }
    
    private static void readMigratedDomains(String dirPath) throws Exception {
        migratedDomains.clear();
        File latestFile = findLatestFile(dirPath);
        // A missing or empty directory leaves the map empty.
        if (latestFile == null) {
            return;
        }
        try (FileReader fr = new FileReader(latestFile);
                BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    try {
                        MigratedDomainInfo info = JSON.parseObject(
                                line.trim(), MigratedDomainInfo.class);
                        migratedDomains.put(info.getDomainName(), info);
                    } catch (Exception e) {
                        LOG.warn("json parse migrated domain info failed, info="
                                + line.trim(), e);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("read migrated domains failed", e);
            throw e;
        }
    }

    private static void rewriteLog(File file) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
            for (MigratedDomainInfo info : migratedDomains.values()) {
                bw.write(JSON.toJSONString(info));
                bw.newLine();
            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            LOG.error("write json log failed", e);
            // A partial snapshot file is deleted before failing, so a later init cannot take it as
            // the latest file.
            file.delete();
            throw new RuntimeException("write json log failed", e);
        }
    }

    private static File findLatestFile(String dirPath) {
        File dir = new File(dirPath);
        // listFiles returns null when the path is not a directory; every entry, subdirectories
        // included, is a candidate, and when times are equal the entry listed first wins.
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

    public static void main(String[] args) {
    }
}
