/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.account.MailRule;
import com.netease.hmail.dao.account.MailRuleServiceImpl;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;

import stub.TargetStore;

public class MailboxServiceImpl implements MailboxService {

    static DaoException error(Object message) {
        return new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, String.valueOf(message));
    }

    private static File mailboxFile(Long mailboxId) throws DaoException {
        File f = new File(TargetStore.mailboxDir(mailboxId), "mailbox.json");
        if (!f.exists()) {
            throw error("no mailbox " + mailboxId);
        }
        return f;
    }

    @Override
    public Mailbox getMailbox(Long mailboxId) throws DaoException {
        mailboxFile(mailboxId);
        int count = 0;
        long size = 0;
        for (Mail mail : MailServiceImpl.allMails(mailboxId)) {
            count++;
            size += mail.getSize() == null ? 0 : mail.getSize();
        }
        Mailbox mailbox = new Mailbox(mailboxId, count, size);
        mailbox.setRuleId(MailRuleServiceImpl.ruleId(mailboxId));
        return mailbox;
    }

    @Override
    public Map<Integer, Folder> getAllFolder(Long mailboxId) throws DaoException {
        synchronized (TargetStore.class) {
            Map<Integer, Folder> result = new TreeMap<Integer, Folder>();
            for (Folder f : JSON.parseArray(read(mailboxId).getString("folders"), Folder.class)) {
                result.put(f.getFolderId(), f);
            }
            return result;
        }
    }

    /** A new folder gets the next id above 99 (the system folders keep the low ids). */
    @Override
    public Folder createFolder(Long mailboxId, String name, int parentId) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject mailbox = read(mailboxId);
            int id = 99;
            for (Folder f : JSON.parseArray(mailbox.getString("folders"), Folder.class)) {
                if (f.getName().equalsIgnoreCase(name) && f.getParentId() == parentId) {
                    throw error("folder exists: " + name);
                }
                id = Math.max(id, f.getFolderId());
            }
            Folder folder = new Folder(id + 1, name, parentId);
            mailbox.getJSONArray("folders").add(JSON.toJSON(folder));
            write(mailboxId, mailbox);
            return folder;
        }
    }

    @Override
    public void addBlackList(Long mailboxId, String[] emails) throws DaoException {
        addToList(mailboxId, "blackList", emails);
    }

    @Override
    public void addWhiteList(Long mailboxId, String[] emails) throws DaoException {
        addToList(mailboxId, "whiteList", emails);
    }

    private void addToList(Long mailboxId, String list, String[] emails) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject mailbox = read(mailboxId);
            JSONArray array = mailbox.getJSONArray(list);
            for (String email : emails) {
                if (!array.contains(email)) {
                    array.add(email);
                }
            }
            write(mailboxId, mailbox);
        }
    }

    @Override
    public void moveMail(Long mailboxId, Long mailId, Integer folderId) throws DaoException {
        synchronized (TargetStore.class) {
            if (!getAllFolder(mailboxId).containsKey(folderId)) {
                throw error("no folder " + folderId);
            }
            Mail mail = MailServiceImpl.mail(mailboxId, mailId);
            if (mail == null) {
                throw error("no mail " + mailId);
            }
            JSONObject meta = MailServiceImpl.meta(mailboxId, mailId);
            meta.put("folderId", folderId);
            meta.put("modifyFolderTime", System.currentTimeMillis());
            MailServiceImpl.writeMeta(mailboxId, mailId, meta);
        }
    }

    @Override
    public void removeMail(Long mailboxId, Long mailId, int delType, String clientIp) throws DaoException {
        synchronized (TargetStore.class) {
            File meta = TargetStore.mailFile(mailboxId, mailId, ".json");
            if (!meta.exists()) {
                throw error("no mail " + mailId);
            }
            meta.delete();
            TargetStore.mailFile(mailboxId, mailId, ".eml").delete();
        }
    }

    @Override
    public int removeAllMails(Long mailboxId, Integer folderId, int delType, String clientIp) throws DaoException {
        synchronized (TargetStore.class) {
            int count = 0;
            for (Mail mail : MailServiceImpl.allMails(mailboxId)) {
                if (folderId.equals(mail.getFolderId())) {
                    removeMail(mailboxId, mail.getMailId(), delType, clientIp);
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Stores the mail's message and meta under a new mail id (set on the mail and returned), and
     * adds it to the mailbox's search index.
     */
    public Long addMailForMigrate(Mail mail, Date arrivalDate, String uniqueId, Set<String> ownerAddress)
            throws DaoException {
        synchronized (TargetStore.class) {
            Long mailboxId = mail.getMailboxId();
            if (!getAllFolder(mailboxId).containsKey(mail.getFolderId())) {
                throw error("no folder " + mail.getFolderId());
            }
            try {
                mail.setMailId(TargetStore.nextId("mail"));
                if (arrivalDate != null) {
                    mail.setArrivalTime(arrivalDate.getTime());
                }
                mail.setUniqueId(uniqueId);
                StoredMessageDescriptor md = mail.getMessageDescriptor();
                File eml = TargetStore.mailFile(mailboxId, mail.getMailId(), ".eml");
                eml.getParentFile().mkdirs();
                Files.write(eml.toPath(), md.getContent());
                JSONObject meta = (JSONObject) JSON.toJSON(mail);
                if (ownerAddress != null) {
                    meta.put("ownerAddress", ownerAddress);
                }
                TargetStore.putMessageFacts(meta, md);
                MailServiceImpl.writeMeta(mailboxId, mail.getMailId(), meta);
                File index = new File(TargetStore.mailboxDir(mailboxId), "searchindex.json");
                JSONObject entries = TargetStore.readObject(index);
                entries.put(String.valueOf(mail.getMailId()), md.getSubject());
                TargetStore.write(index, entries);
                return mail.getMailId();
            } catch (IOException e) {
                throw error(e);
            }
        }
    }

    private static JSONObject read(Long mailboxId) throws DaoException {
        try {
            return JSON.parseObject(TargetStore.read(mailboxFile(mailboxId)));
        } catch (IOException e) {
            throw error(e);
        }
    }

    private static void write(Long mailboxId, JSONObject mailbox) throws DaoException {
        try {
            TargetStore.write(mailboxFile(mailboxId), mailbox);
        } catch (IOException e) {
            throw error(e);
        }
    }

    @Override
    public void updateFilterRules(Long mailboxId, String systemFilters, String filterRules) throws DaoException {
        synchronized (TargetStore.class) {
            mailboxFile(mailboxId);
            JSONObject rule = MailRuleServiceImpl.stored(mailboxId);
            if (!rule.containsKey("relatedId")) {
                rule.put("relatedId", mailboxId);
            }
            if (systemFilters != null) {
                rule.put("systemFilters", systemFilters);
            }
            if (filterRules != null) {
                rule.put("filterRules", filterRules);
            }
            MailRuleServiceImpl.store(mailboxId, rule);
        }
    }

    @Override
    public void updateMailRule(Long mailboxId, MailRule mr) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject mailbox = read(mailboxId);
            mailbox.put("blackList", mr.getBlackAddresses());
            mailbox.put("whiteList", mr.getWhiteAddresses());
            write(mailboxId, mailbox);
            JSONObject rule = new JSONObject(true);
            rule.put("ruleId", MailRuleServiceImpl.ruleId(mailboxId));
            rule.put("relatedId", mr.getRelatedId());
            rule.put("enabled", mr.isEnabled());
            rule.put("filterRules", mr.getFilterRules());
            rule.put("systemFilters", mr.getSystemFilters());
            MailRuleServiceImpl.store(mailboxId, rule);
        }
    }
}
