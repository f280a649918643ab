/*
 * Keeps an in-memory map of per-account migration records keyed by uid, loaded at startup from one
 * JSON object per line in the most recently modified file of a log directory. init loads that
 * file, then creates a new timestamped log and copies every loaded record into it as a snapshot.
 * Each later update replaces the map entry and appends one JSON line to the new file, so on the
 * next load the last line for a uid wins. init must run before the get and update calls, because
 * update writes to the file name init sets. The get and update methods are synchronized on the
 * class; init and loading are not.
 */
package com.netease.hmail.server.migrate.netfs.remote2;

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
    
    // key: account@domain
    private static Map<String, MigratedNetFileInfo> migratedNetFile = new HashMap<>();
    /**
     * Set by init; used both to find the newest log and as the parent of the new one.
     */
    private static String logDirPath;
    /**
     * Null until init has run.
     */
    private static String logFileName;
    
    /**
     * 初始化，读取目录下最新日志文件中的内容，并写入新的日志文件
     * @param dirPath
     * @throws Exception
     */
    public static void init(String dirPath) throws Exception {

        logDirPath = dirPath;
        readMigratedNetFiles(logDirPath);

        // The millisecond suffix makes each run write a fresh file; when a file of that name
        // already exists, no snapshot is written into it.
        logFileName = logDirPath +"/migrated.netfile." + System.currentTimeMillis() + ".log";
        File file = new File(logFileName);

        if(!file.exists()) {

            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            file.createNewFile();
            // Copying the loaded records makes the new file complete by itself, which matters
            // because the next init reads only the newest file in the directory.
            rewriteLog(file);
        }
    }

    /**
     * 读取目录下最新日志文件中的内容
     * @param dirPath
     * @throws Exception
     */
    @SuppressWarnings("resource")
    private static void readMigratedNetFiles(String dirPath) throws Exception{
        
        // Cleared first, so calling init again does not keep records that are absent from the
        // newest file.
        migratedNetFile.clear();
        File latestFile = findLatestFile(dirPath);

        if(latestFile == null) {
            LOG.info("Not found any log files in {}", dirPath);
            return;
        }
        
        FileReader fr = null;

        MigratedNetFileInfo info = null;

        try{
            fr = new FileReader(latestFile);
            BufferedReader br = new BufferedReader(fr);
            String line = null;

            // Blank lines are skipped and unparsable lines are logged and skipped; when a uid
            // appears on several lines, the later line overwrites the earlier entry.
            while ((line = br.readLine()) != null) {
                if(line.trim().isEmpty()) {
                    continue;
                }
                try {
                    info = JSON.parseObject(line.trim(), MigratedNetFileInfo.class); 
                    migratedNetFile.put(info.getUid(), info);
                } catch(Exception ex) {
                    LOG.warn("MigratedNetFIleInfo json parse failed. line={}", line.trim());
                }
            }
        } catch (Exception e) {
            LOG.error("read migrated mails failed", e);
            throw e;
        } finally {
            try {
                if(fr != null)
                    fr.close();
            } catch (IOException ex) {
                LOG.error("close file reader failed, file={}", latestFile.getAbsoluteFile());
            }
        }
    }

    /**
     * Compares lastModified over every entry in the directory, whatever its name; on a tie the
     * entry listed first is kept. Returns null when the directory is missing or unreadable
     * (listFiles gives null) or when it is empty.
     */
    private static File findLatestFile(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if(files == null || files.length == 0) {
            return null;
        }

        File lastModifiedFile = files[0];
        for(int i = 1; i < files.length; i++) {
            if(lastModifiedFile.lastModified() < files[i].lastModified()) {
                lastModifiedFile = files[i];
            }
        }

        return lastModifiedFile;
    }

    /**
     * Appends. A write error deletes the file and is rethrown, so no partial file is left for the
     * next init.
     */
    private static void rewriteLog(File file) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file, true));

            // HashMap order is unspecified, but uids are unique keys, so line order does not
            // change what a later load builds.
            for (MigratedNetFileInfo info : migratedNetFile.values()) {
                bw.write(JSON.toJSONString(info));
                bw.newLine();
            }
        } catch (Exception e) {
            LOG.error("write json log failed", e);
            file.delete();
            throw new RuntimeException("write json log failed", e);
        } finally {
            try {
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
            } catch (IOException ex) {
                LOG.warn("rewritelog flush/close falied, exception={}", ex);
            }
        }
    }
    
    /**
     * Returns null for an unknown uid; callers pass account@domain to match the keys.
     */
    public synchronized static MigratedNetFileInfo getMigratedNetFileInfo(String account) {
        return migratedNetFile.get(account);
    }

    /**
     * The map is updated before the write, so lookups in this run see the new value even when the
     * append fails; that failure is only logged, not thrown.
     */
    public synchronized static void updateMigratedNetFileInfo(MigratedNetFileInfo info) {
        migratedNetFile.put(info.getUid(), info);
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new FileWriter(new File(logFileName), true));

            bw.write(JSON.toJSONString(info));
            bw.newLine();
        } catch(Exception e) {
            LOG.error("write json log failed, exception={}", e);
        } finally {
            try {
                if(bw != null) {
                    // The nested finally still closes the writer when flush throws.
                    try {
                        bw.flush();
                    } finally {
                        bw.close();
                    }
                }
            } catch(IOException ex) {
                LOG.warn("flush/close failed, info={}, path={}, exception={}", new Object[] {JSON.toJSONString(info), logFileName, ex});
            }
        }
    }
}
