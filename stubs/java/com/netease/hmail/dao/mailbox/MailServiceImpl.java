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
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.mailbox.mail.Pop3Mail;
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

    public static List<Mail> allMails(Long mailboxId) throws DaoException {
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

    /** The removed mails of the folder whose removal type (removeType in the mail meta) is type. */
    @Override
    public List<Long> findRemovedMailIdByFolderId(Long mailboxId, Integer folderId, MailDelRecordType type,
            Integer limit) throws DaoException {
        List<Long> ids = new ArrayList<Long>();
        for (Mail m : allMails(mailboxId)) {
            if (m.isRemoved() && folderId.equals(m.getFolderId()) && (limit == null || ids.size() < limit)
                    && meta(mailboxId, m.getMailId()).getIntValue("removeType") == type.getValue()) {
                ids.add(m.getMailId());
            }
        }
        return ids;
    }

    /** The mail of that id in whichever mailbox holds it (mail ids are unique in the store), or null. */
    public Mail getMail(Long mailId, boolean withRemoved) throws DaoException {
        File[] boxes = new File(TargetStore.root(), "mailboxes").listFiles();
        for (File box : boxes == null ? new File[0] : boxes) {
            Long mailboxId = Long.valueOf(box.getName());
            if (TargetStore.mailFile(mailboxId, mailId, ".json").exists()) {
                Mail mail = mail(mailboxId, mailId);
                return withRemoved || !mail.isRemoved() ? mail : null;
            }
        }
        return null;
    }

    @Override
    public MailSummary getMailSummary(Long mailboxId, Long mailId) throws DaoException {
        Mail mail = mail(mailboxId, mailId);
        return mail == null ? null : new MailSummary(mail);
    }

    @Override
    public List<MailSummary> findMailSummaryByCondition(Long mailboxId, Integer folderId, Long since,
            boolean withRemoved, String order, int limit) throws DaoException {
        List<Mail> mails = allMails(mailboxId);
        java.util.Collections.sort(mails, new java.util.Comparator<Mail>() {
            public int compare(Mail a, Mail b) {
                return a.getMailId().compareTo(b.getMailId());
            }
        });
        List<MailSummary> result = new ArrayList<MailSummary>();
        for (Mail mail : mails) {
            if ((folderId == null || folderId.equals(mail.getFolderId())) && (withRemoved || !mail.isRemoved())
                    && (limit < 0 || result.size() < limit)) {
                result.add(new MailSummary(mail));
            }
        }
        return result;
    }

    /** The folder's mails; from and to are not used. */
    public List<MailSummary> findMailSummaryByFolderId(Long mailboxId, Integer folderId, Long from, Long to,
            long limit, boolean withRemoved) throws DaoException {
        return findMailSummaryByCondition(mailboxId, folderId, null, withRemoved, null, (int) limit);
    }

    /** The summaries of those of the mails that are stored, removed ones too; the flags are not used. */
    public List<MailSummary> getAllMailSummaries(Long mailboxId, List<Long> mailIds, boolean withRemoved,
            boolean withUid, String order, boolean withMeta, boolean fromMaster) throws DaoException {
        List<MailSummary> result = new ArrayList<MailSummary>();
        for (Long mailId : mailIds) {
            MailSummary summary = getMailSummary(mailboxId, mailId);
            if (summary != null) {
                result.add(summary);
            }
        }
        return result;
    }

    /** The ids of the folder's mails: removed ones for removed 1, the others for 0. */
    public List<Long> findMailIdByFolderId(Long mailboxId, Integer folderId, byte removed, Long from, Long to)
            throws DaoException {
        List<Long> ids = new ArrayList<Long>();
        for (MailSummary s : findMailSummaryByCondition(mailboxId, folderId, null, true, null, -1)) {
            if (s.isRemoved() == (removed == 1)) {
                ids.add(s.getMailId());
            }
        }
        return ids;
    }

    /** The mailbox's mails that are not removed, latest arrival first; at most limit. */
    public List<Pop3Mail> findForMigrateMail(Long mailboxId, int limit) throws DaoException {
        List<Pop3Mail> result = new ArrayList<Pop3Mail>();
        for (Mail mail : allMails(mailboxId)) {
            if (!mail.isRemoved()) {
                result.add(new Pop3Mail(mail));
            }
        }
        java.util.Collections.sort(result, new java.util.Comparator<Pop3Mail>() {
            public int compare(Pop3Mail a, Pop3Mail b) {
                return b.getArrivalTime().compareTo(a.getArrivalTime());
            }
        });
        return result.size() > limit ? new ArrayList<Pop3Mail>(result.subList(0, limit)) : result;
    }

    public void updateMailExtraInfo(Long mailboxId, Long mailId, short priority, short label, short backgroundColor,
            String antiVirusStatus, Object extra) throws DaoException {
        updateAllMailExtraInfos(mailboxId, java.util.Collections.singletonList(mailId), priority, label,
                backgroundColor, antiVirusStatus, extra);
    }

    @Override
    public void updateAllMailExtraInfos(Long mailboxId, List<Long> mailIds, short priority, Short label,
            Short backgroundColor, String antiVirusStatus, Object extra) throws DaoException {
        synchronized (TargetStore.class) {
            for (Long mailId : mailIds) {
                JSONObject meta = meta(mailboxId, mailId);
                meta.put("priority", priority);
                if (label != null) {
                    meta.put("label", label);
                }
                if (backgroundColor != null) {
                    meta.put("backgroundColor", backgroundColor);
                }
                if (antiVirusStatus != null) {
                    meta.put("antiVirusStatus", antiVirusStatus);
                }
                writeMeta(mailboxId, mailId, meta);
            }
        }
    }

    /** Adds the entries to the mail's meta data. */
    public void updateMailMetadata(Long mailboxId, Long mailId, java.util.Map<String, Object> metaData)
            throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject meta = meta(mailboxId, mailId);
            JSONObject data = meta.getJSONObject("metaData");
            if (data == null) {
                data = new JSONObject();
                meta.put("metaData", data);
            }
            data.putAll(metaData);
            writeMeta(mailboxId, mailId, meta);
        }
    }
}
