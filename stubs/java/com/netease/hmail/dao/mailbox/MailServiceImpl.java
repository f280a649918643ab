/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.common.parser.IMimeSplitter;
import com.netease.hmail.common.parser.MimeParserFactory;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.MailDelHistoryService;
import com.netease.hmail.dao.MailService;
import com.netease.hmail.dao.mailbox.accessory.MailDelHistoryRecord;
import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.StoredIOHandler;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;

import stub.MailboxFile;
import stub.TargetStore;

public class MailServiceImpl implements MailService {

    @Override
    public Mail getMail(Long mailboxId, Long mailId) throws DaoException {
        return mail(mailboxId, mailId);
    }

    @Override
    public StoredMessageDescriptor getMailBody(Long mailboxId, Long mailId) throws DaoException {
        File eml = TargetStore.mailFile(mailboxId, mailId, ".eml");
        if (!eml.exists()) {
            return null;
        }
        StoredMessageDescriptor md = new StoredMessageDescriptor();
        StoredIOHandler io = new StoredIOHandler();
        try {
            IMimeSplitter splitter = MimeParserFactory.createStreamSplitter(new FileInputStream(eml), md, io);
            boolean ok = splitter.split(true);
            splitter.close();
            if (!ok) {
                throw MailboxServiceImpl.error("cannot parse " + eml);
            }
        } catch (IOException e) {
            throw MailboxServiceImpl.error(e);
        }
        io.endOutput(md);
        return md;
    }

    static Mail mail(Long mailboxId, Long mailId) throws DaoException {
        File f = TargetStore.mailFile(mailboxId, mailId, ".json");
        return f.exists() ? meta(mailboxId, mailId).toJavaObject(Mail.class) : null;
    }

    static JSONObject meta(Long mailboxId, Long mailId) throws DaoException {
        try {
            return TargetStore.readObject(TargetStore.mailFile(mailboxId, mailId, ".json"));
        } catch (IOException e) {
            throw MailboxServiceImpl.error(e);
        }
    }

    static void writeMeta(Long mailboxId, Long mailId, JSONObject meta) throws DaoException {
        try {
            TargetStore.write(TargetStore.mailFile(mailboxId, mailId, ".json"), meta);
        } catch (IOException e) {
            throw MailboxServiceImpl.error(e);
        }
    }

    static List<Mail> allMails(Long mailboxId) throws DaoException {
        List<Mail> mails = new ArrayList<Mail>();
        File[] files = new File(TargetStore.mailboxDir(mailboxId), "mails").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".json")) {
                    mails.add(mail(mailboxId, Long.valueOf(f.getName().replace(".json", ""))));
                }
            }
        }
        return mails;
    }

    /** From the removal records of delhistory.json (MailDelHistoryService), in record order. */
    @Override
    public List<Long> findRemovedMailIdByFolderId(Long mailboxId, Integer folderId, MailDelRecordType type,
            Integer limit) throws DaoException {
        List<Long> ids = new ArrayList<Long>();
        for (MailDelHistoryRecord r : MailboxFile.list(mailboxId, MailDelHistoryService.FILE,
                MailDelHistoryRecord.class)) {
            if (folderId.equals(r.getFolderId()) && type == r.getDelType() && (limit == null || ids.size() < limit)) {
                ids.add(r.getMailId());
            }
        }
        return ids;
    }
}
