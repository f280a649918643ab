/*
 * Keeps an in-memory map of migrated-domain records keyed by domain name and stores it as a file
 * with one JSON record per line. init must run first: it reloads the map from the most recently
 * modified file in the log directory, then starts a new file named with the current time and seeds
 * it with a snapshot of that map. Each later update replaces the map entry and appends one JSON
 * line to that new file and to the "migrated.mail.log" logger. As a result, the newest file holds
 * the full state that the next init reloads. Lookups and updates synchronize on the class.
 */
package com.netease.hmail.server.migrate.search.cm;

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
    private final static Logger   LOG                    = LoggerFactory.getLogger(MigratedDomainLog.class);
    private final static Logger   syslog                 = LoggerFactory
                                                             .getLogger("migrated.mail.log");
    /**
     * Keyed by domain name, so a later record for the same domain replaces the earlier one, both
     * on reload and on update.
     */
    private static Map<String, MigratedDomainInfo> migratedDomains = new HashMap<String, MigratedDomainInfo>();
    private static String logDirPath;
    private static String logFileName;
 
    public static void init(String logPath) throws Exception {
        logDirPath = logPath;
        readMigratedDomains(logDirPath);
        // A fresh name per run, "domain.<millis>.log", so this run writes to its own file instead
        // of appending to the one just read.
        logFileName = logDirPath + "/domain." + System.currentTimeMillis() + ".log";
        File file = new File(logFileName);
        // The snapshot is written only when the file is new; if a file with this name already
        // exists, nothing is seeded and updates are appended to it.
        if(!file.exists()) {
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();           
            rewriteLog(file);
        }
    }
    
    public static synchronized MigratedDomainInfo getMigratdDomainInfo(String domainName) {
        return migratedDomains.get(domainName);
    }
    
    /**
     * Needs init to have set logFileName first. A file write failure is only logged, so the map
     * and the syslog line still reflect the update even when the file misses it.
     */
    public static synchronized void updateMigratedDomainInfo(MigratedDomainInfo info) {
        migratedDomains.put(info.getDomainName(), info);
        syslog.info(JSON.toJSONString(info));
        BufferedWriter bw;
        try {
            // The file is opened in append mode for each update and closed again, so no writer is
            // held between calls.
            bw = new BufferedWriter(new FileWriter(new File(logFileName), true));
            bw.write(JSON.toJSONString(info));
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
            LOG.error("write json log failed", e);
        }
    }
    
    /**
     * Each non-blank line is parsed on its own, and a bad line is skipped with a warning instead
     * of discarding the rest. When a domain appears more than once, the last line wins, which lets
     * appended updates override the snapshot lines written at the top.
     */
    private static void readMigratedDomains(String logDirPath) throws Exception {
        migratedDomains.clear();
        // A missing or empty directory yields null and leaves the map empty.
        File lastestFile = findLatestFile(logDirPath);
        if(lastestFile == null) {
            return;
        }
        FileReader fr = null;
        try {
            fr = new FileReader(lastestFile);
            BufferedReader br = new BufferedReader(fr);
            String str;
            while ((str = br.readLine()) != null) {
                if(str.trim().isEmpty()) {
                    continue;
                }
                try {
                    MigratedDomainInfo info = JSON.parseObject(str.trim(), MigratedDomainInfo.class);
                    migratedDomains.put(info.getDomainName(), info);
                }catch (Exception e) {
                    LOG.warn("json parse migrated domain info failed, info=" + str.trim(), e);
                }                
            }
        } catch (Exception e1) {
            LOG.error("read migrated domains failed", e1);
            // Read errors are rethrown after logging, so init fails instead of starting from a
            // partial map.
            throw e1;
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    /**
     * On any failure it deletes the partial file and throws an unchecked exception. This makes
     * init fail and leaves no incomplete snapshot behind to be picked as the newest file next
     * time.
     */
    private static void rewriteLog(File file) {
        BufferedWriter bw;
        try {
            bw = new BufferedWriter(new FileWriter(file, true));
            for (MigratedDomainInfo info : migratedDomains.values()) {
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
    
    /**
     * Chooses by lastModified, not by name, among every entry in the directory. On a tie the entry
     * listed first is kept. Returns null when the directory is missing or empty.
     */
    private static File findLatestFile(String dir) {
        File file = new File(dir);  
        File[] files = file.listFiles();
        if(files == null || files.length == 0) {
            return null;
        }
        File lastestFile = files[0];
        for(int i=1; i<files.length; ++i) {
            if(lastestFile.lastModified() < files[i].lastModified()) {
                lastestFile = files[i];
            }
        }
        return lastestFile;
    }
    
    public static void main(String[] args) {
    }
}
