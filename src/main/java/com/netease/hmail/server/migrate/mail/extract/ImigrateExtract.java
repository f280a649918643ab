/*
 * Walks the files of a directory one at a time. For each line in a file, it loads the stored
 * message of the listed mail and hands it to the sync utility. main initializes the DAO service
 * factory first, because both the mail-body lookup and the sync rely on it. Lines are keyed by
 * mailbox_id and mail_id, both numeric. Each line ends in the success log or the skip log, and a
 * failure to read the file itself goes to the error log. Processing pauses for one second every
 * 201 lines.
 */
package com.netease.hmail.server.migrate.mail.extract;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;
import com.netease.hmail.server.utils.SyncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 逐个读取目录下的列表文件，拉取其中每封邮件的内容并同步
 */
public class ImigrateExtract {

    private static final Logger LOG = LoggerFactory.getLogger(ImigrateExtract.class);
    private static final Logger SKIP_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.extract.SKIP");
    private static final Logger ERROR_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.extract.ERROR");
    private static final Logger SUCCESS_LOG = LoggerFactory.getLogger("com.netease.hmail.server.imigrate.extract.SUCCESS");
    private static final String MAILBOXID = "mailbox_id";
    private static final String MAILID = "mail_id";
    
    public static void main(String[] args) {

        ImigrateExtract extract = new ImigrateExtract();

        // A failed init is printed and main exits with a failure status.
        try {
            extract.init();
        } catch (Exception e1) {
            e1.printStackTrace();
            System.exit(1);
        }

        File dir = new File(args[0]);
        File[] files = dir.listFiles();
        // Files run one after another on the main thread; an IOException from one file is printed
        // and the next file still runs.
        for (File file : files) {
            try {
                extract.doExtract(file.getAbsolutePath());
                // Because doExtract logs and swallows read failures, this line also appears for a
                // file whose reading stopped early.
                LOG.info("file " + file.getAbsolutePath() + " done.");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        System.exit(0);
    }

    private void init() throws Exception {
        ServiceFactory.initialize();
    }

    // 逐行读取文件信息，然后分别处理。
    private void doExtract(String absolutePath) throws IOException {
        FileInputStream fin = null;
        BufferedReader reader = null;
        String line = null;
        String mailboxid = null;
        String mailid = null;
        int number = 0;
        long linecount = 0L;
        try {
            fin = new FileInputStream(absolutePath);
            reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                linecount ++;
                if (number == 200) {
                    Thread.sleep(1000);
                    number = 0;
                } else {
                    number ++;
                }
                StoredMessageDescriptor md = null;
                
                Properties prop = null;
                StringReader stringReader = null;
                try {
                    prop = new Properties();
                    // Commas become line breaks so Properties parses each pair; for example,
                    // "mailbox_id=7,mail_id=42" gives 7 and 42.
                    stringReader = new StringReader(line.replace(',', '\n'));
                    prop.load(stringReader);
                    mailboxid = prop.getProperty(MAILBOXID).trim();
                    mailid = prop.getProperty(MAILID).trim();
                    
                    if (mailboxid != null && mailid != null) {
                        // Both ids are parsed as Long, so a non-numeric value throws and the line
                        // is skipped through the catch below.
                        md = getMailStoredMessageDescriptor((new Long(mailboxid)), (new Long(mailid)));
                    }
                    
                    if (md != null) {
                        sync(md, mailboxid, mailid);//同步
                        SUCCESS_LOG.info("mailboxid={}, mailid={}, linecount={}", new Object[]{mailboxid, mailid, linecount});
                    } else {
                        // A lookup that finds no message body is skipped, not treated as an error.
                        SKIP_LOG.info("[MD NULL]{}", line);
                    }
                } catch (Exception ex) {
                    // Any parse, lookup or sync exception logs the line to the skip log, and
                    // processing continues with the next line.
                    SKIP_LOG.info("{}", line);
                    ex.printStackTrace();
                }
                finally {
                    if (stringReader != null) {
                        stringReader.close();
                    }
                }
            }
        }
        catch (Exception e) {
            // Reached when opening or reading the file fails; the last line read, or null if none
            // was read, is logged and the method returns normally.
            ERROR_LOG.info("{}", line);
            e.printStackTrace();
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

    private void sync(StoredMessageDescriptor md, String mailboxid, String mailid) throws Exception {

        // SyncUtil.sync takes a map from mailbox id to mail ids; here it always carries one
        // mailbox with one mail.
        Map<String, List<String>> mails = new HashMap<String, List<String>>();
        mails.put(mailboxid, Collections.singletonList(mailid));
        SyncUtil.sync(md, mails);
    }

    private StoredMessageDescriptor getMailStoredMessageDescriptor(Long mailboxid, Long mailid) throws DaoException {

        // Returns whatever the mail service gives for this pair; a null result makes doExtract
        // skip the line.
        return ServiceFactory.getMailService().getMailBody(mailboxid, mailid);
    }

}
