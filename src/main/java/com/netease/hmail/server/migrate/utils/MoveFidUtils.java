/*
 * Reads a log file of mail references line by line, looks each mail up through the mail service
 * and swaps its folder between ids 3 and 2 through the mailbox service. The constructor must run
 * first, because it initializes ServiceFactory and fetches both services that the per-line steps
 * use. A failure on a single line is logged and the scan goes on. Only a failure to open or read
 * the file stops the run.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.MailService;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.mail.Mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveFidUtils {
    
    private static final Logger LOG = LoggerFactory.getLogger(MoveFidUtils.class);

    private MailService mailSrv = null;
    private MailboxService mailboxSrv = null;

    /**
     * Must run before any lookup or move, because both service fields stay null until it does.
     */
    private void init() throws Exception {
        ServiceFactory.initialize();
        mailSrv = ServiceFactory.getMailService();
        mailboxSrv = ServiceFactory.getMailboxService();
    }

    private void loadMigrateLog(String filepath) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    new File(filepath)), "UTF-8"));

            String line = null;
            // Each non-empty line is handled in its own try, so a malformed line or a failed
            // lookup or move is logged as Line-Err and the next line is still read.
            while ((line = br.readLine()) != null) {
                try {
                    if (line.isEmpty())
                        continue;

                    Mail mail = getMigratedMail(line);
                    if (mail == null) {
                        LOG.info("[Mail-Null] {}", line);
                        continue;
                    }

                    moveMailToFolder(mail);
                } catch (Exception e) {
                    LOG.info("[Line-Err] {}, cause={}", line, e);
                }
            }

        } catch (Exception ex) {
            LOG.error("{}", ex);
            // An open or read failure ends the whole run as an unchecked exception, which main
            // catches and logs.
            throw new RuntimeException(ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Expects comma-separated key=value pairs. For example, "mailbox_id=12,mail_id=34" gives
     * getMail(12, 34). Keys match case-insensitively by substring, and a later pair for the same
     * key wins. A pair with no '=' or a non-numeric value throws. Returns null when either id is
     * missing.
     */
    private Mail getMigratedMail(String line) throws Exception {
        String[] args = line.split(",");
        if (args.length == 0) {
            return null;
        }

        Long mailboxid = null;
        Long mailid = null;

        for (String arg : args) {
            if (arg.toLowerCase().contains("mailbox_id")) {
                mailboxid = Long.parseLong(arg.split("=")[1]);
            } else if (arg.toLowerCase().contains("mail_id")) {
                mailid = Long.parseLong(arg.split("=")[1]);
            }
        }

        if (mailboxid != null && mailid != null) {
            return mailSrv.getMail(mailboxid, mailid);
        }

        return null;
    }

    private void moveMailToFolder(Mail mail) throws DaoException {
        Integer origFolderId = mail.getFolderId();
        Integer destFolderId = null;

        // Only folders 3 and 2 are swapped (3 becomes 2, 2 becomes 3); mail in any other folder
        // stays where it is. A null folder id throws here and is logged by the caller as a line
        // error.
        if (origFolderId.equals(3)) {
            destFolderId = 2;
        } else if (origFolderId.equals(2)) {
            destFolderId = 3;
        }

        if (destFolderId != null) {
            mailboxSrv.moveMail(mail.getMailboxId(), mail.getMailId(), destFolderId);
        }
    }

    public MoveFidUtils() throws Exception {
        init();
    }

    public static void main(String[] args) {
        try {
            MoveFidUtils util = new MoveFidUtils();
            // The log path is the first argument. Without it, the array access throws and is
            // logged, and System.exit is then skipped.
            util.loadMigrateLog(args[0]);

            System.exit(0);
        } catch (Exception e) {
            LOG.error("{}", e);
        }
    }

}
