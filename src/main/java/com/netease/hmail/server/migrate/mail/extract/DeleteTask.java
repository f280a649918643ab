/*
 * Reads one list file line by line on its own thread and deletes each listed mail from the index.
 * Each line holds comma-separated key=value pairs, and the mb_id and mid values are passed to the
 * index service. The volatile stop flag, set from another thread, ends the read loop before the
 * next line.
 */
package com.netease.hmail.server.migrate.mail.extract;

import com.netease.hmail.index.IndexClientManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteTask extends Thread {

    /**
     * Logs under the DeleteMigrateExtract name, while successful deletes and rejected lines go to
     * the two named loggers below.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DeleteMigrateExtract.class);
    private static final Logger SUCCESS_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.deleteIndex.SUCCESS");
    private static final Logger ERROR_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.deleteIndex.ERROR");
    private String listPath;
    private volatile boolean stop = false;
    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void doDelete(String absolutePath) throws IOException {
        FileInputStream fin = null;
        BufferedReader reader = null;
        String line = null;
        String mailboxid = null;
        String mailid = null;
        long linecount = 0L;
        try {
            fin = new FileInputStream(absolutePath);
            reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                // The flag is checked once per line, so a stop takes effect after the current line
                // finishes and leaves the rest of the file unprocessed.
                if (stop) {
                    LOG.warn("force stop path[{}]", listPath);
                    return;
                }
                try {
                    linecount ++;
                    Properties prop = new Properties();
                    StringReader stringReader = null;
                    // Turning commas into line breaks lets Properties parse the pairs:
                    // "mb_id=12,mid=345" loads as mb_id 12 and mid 345.
                    stringReader = new StringReader(line.replace(',', '\n'));
                    prop.load(stringReader);
                    mailboxid = prop.getProperty("mb_id").trim();
                    mailid = prop.getProperty("mid").trim();

                    // mid must parse as a long, and a NumberFormatException lands in the per-line
                    // catch. A delete that returns false is not logged.
                    if (mailboxid != null && mailid != null &&
                            delete(mailboxid, (new Long(mailid)))){
                        SUCCESS_LOG.info("mailboxid={}, mailid={}, line={}", new Object[]{mailboxid, mailid, linecount});
                    }

                    if (stringReader != null) {
                        stringReader.close();
                    }

                }catch (Exception e) {
                    // Any failure on one line logs the raw line to the error log, and the loop
                    // moves on to the next line.
                    ERROR_LOG.info("{}", line);
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            // Failures to open or read the file are logged with the count of lines read so far and
            // rethrown; run prints them.
            LOG.error("read list failed path[" + absolutePath + "] after line " + linecount, e);
            throw new IOException("read list failed path[" + absolutePath + "] after line " + linecount, e);
        }
        finally {
            if (fin != null) {
                fin.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    public boolean delete(String mailboxId, Long mailIds) throws Exception {
        // The result is the index service's own answer for this mailbox and mail.
        return IndexClientManager.getInstance().getService().delete(String.valueOf(mailboxId), mailIds);
    }
    
    public DeleteTask (String listPath) {
        this.listPath = listPath;
    }
    
    
    @Override
    public void run() {
        try {
            // An exception from doDelete ends the thread after printing; it is not passed back to
            // DeleteMigrateExtract.
            doDelete(listPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
