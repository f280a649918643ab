/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.FlagUpdateRegister;
import com.netease.hmail.dao.MailboxService;
import com.netease.hmail.dao.account.MailRule;
import com.netease.hmail.dao.account.MailRuleServiceImpl;
import com.netease.hmail.dao.mailbox.enums.AntiSpamDispose;
import com.netease.hmail.dao.mailbox.enums.AntiSpamLevel;
import com.netease.hmail.dao.mailbox.enums.PicturesSafeLevel;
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
            if (mail.isRemoved()) {
                continue;
            }
            count++;
            size += mail.getSize() == null ? 0 : mail.getSize();
        }
        Mailbox mailbox = new Mailbox(mailboxId, count, size);
        mailbox.setRuleId(MailRuleServiceImpl.ruleId(mailboxId));
        JSONObject stored = read(mailboxId);
        mailbox.setAntiSpamLevel(AntiSpamLevel.valueOf(stored.getString("antiSpamLevel") == null ? "DEFAULT"
                : stored.getString("antiSpamLevel")));
        mailbox.setAntiSpamDispose(AntiSpamDispose.valueOf(stored.getString("antiSpamDispose") == null ? "RESERVE"
                : stored.getString("antiSpamDispose")));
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

    /**
     * Marks the mail removed, with its removal type in removeType (it stays in the store until
     * unremoveMail or destroyFolder).
     */
    @Override
    public void removeMail(Long mailboxId, Long mailId, int delType, String clientIp) throws DaoException {
        setRemoved(mailboxId, mailId, true);
        setMailValue(mailboxId, mailId, "removeType", delType);
    }

    /** Marks the mail removed at removeTime (ms). */
    public void removeMail(Long mailboxId, Long mailId, int delType, String clientIp, Long removeTime)
            throws DaoException {
        removeMail(mailboxId, mailId, delType, clientIp);
        setMailValue(mailboxId, mailId, "removeTime", removeTime);
    }

    public void unremoveMail(Long mailboxId, Long mailId) throws DaoException {
        setRemoved(mailboxId, mailId, false);
    }

    private static void setRemoved(Long mailboxId, Long mailId, boolean removed) throws DaoException {
        synchronized (TargetStore.class) {
            if (!TargetStore.mailFile(mailboxId, mailId, ".json").exists()) {
                throw error("no mail " + mailId);
            }
            JSONObject meta = MailServiceImpl.meta(mailboxId, mailId);
            meta.put("removed", removed);
            MailServiceImpl.writeMeta(mailboxId, mailId, meta);
        }
    }

    @Override
    public int removeAllMails(Long mailboxId, Integer folderId, int delType, String clientIp) throws DaoException {
        synchronized (TargetStore.class) {
            int count = 0;
            for (Mail mail : MailServiceImpl.allMails(mailboxId)) {
                if (folderId.equals(mail.getFolderId()) && !mail.isRemoved()) {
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
                if (mail.getSize() == null) {
                    mail.dataStored();
                }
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

    /** Settings of the mailbox: each kind is an object of mailbox.json that the values are merged into. */
    private static void mergeSettings(Long mailboxId, String kind, Map<String, ?> values) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject mailbox = read(mailboxId);
            JSONObject settings = mailbox.getJSONObject(kind);
            if (settings == null) {
                settings = new JSONObject(true);
                mailbox.put(kind, settings);
            }
            settings.putAll(values);
            write(mailboxId, mailbox);
        }
    }

    public void updateMailSettings(Long mailboxId, Map<String, Object> attrs) throws DaoException {
        mergeSettings(mailboxId, "mailSettings", attrs);
    }

    public MailSettings getMailSettings(Long mailboxId) throws DaoException {
        return new MailSettings(read(mailboxId).getJSONObject("mailSettings"));
    }

    public void updateWebmailOptions(Long mailboxId, Map<String, Object> options) throws DaoException {
        mergeSettings(mailboxId, "webmailOptions", options);
    }

    public void updateClientOptions(Long mailboxId, Map<String, Object> options) throws DaoException {
        mergeSettings(mailboxId, "clientOptions", options);
    }

    /** Sets the mailbox flag bits of the register (null: none) and the anti-spam meta data (null: kept). */
    public void updateFlagsAndAntiMetaData(Long mailboxId, FlagUpdateRegister flags, String antiSpamMetaData,
            String antiVirusMetaData) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject mailbox = read(mailboxId);
            long value = mailbox.getLongValue("flags");
            if (flags != null) {
                for (Integer bit : flags.getMarks()) {
                    value |= 1L << bit;
                }
            }
            mailbox.put("flags", value);
            if (antiSpamMetaData != null) {
                mailbox.put("antiSpamMetaData", antiSpamMetaData);
            }
            if (antiVirusMetaData != null) {
                mailbox.put("antiVirusMetaData", antiVirusMetaData);
            }
            write(mailboxId, mailbox);
        }
    }

    public void modifyAntiSpamSetting(Long mailboxId, AntiSpamLevel level, AntiSpamDispose dispose,
            PicturesSafeLevel picturesLevel) throws DaoException {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("antiSpamLevel", level.name());
        values.put("antiSpamDispose", dispose.name());
        values.put("picturesSafeLevel", picturesLevel.name());
        synchronized (TargetStore.class) {
            JSONObject mailbox = read(mailboxId);
            mailbox.putAll(values);
            write(mailboxId, mailbox);
        }
    }

    public void modifyAntiVirusSetting(Long mailboxId, boolean active, Byte onSucceed, Byte onFailed,
            Byte onUndetermined, byte noticeFlags) throws DaoException {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("active", active);
        values.put("onSucceed", onSucceed);
        values.put("onFailed", onFailed);
        values.put("onUndetermined", onUndetermined);
        values.put("noticeFlags", noticeFlags);
        mergeSettings(mailboxId, "antiVirus", values);
    }

    /** The safe lock (security folder): its password, locked folders, net-disk folders and apps. */
    public void modifySafeLockSettings(Long mailboxId, String password, List<Integer> folderIds,
            List<String> netFolders, List<String> apps, boolean cancel) throws DaoException {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("password", password);
        values.put("folderIds", folderIds);
        values.put("netFolders", netFolders);
        values.put("apps", apps);
        values.put("enabled", !cancel);
        mergeSettings(mailboxId, "safeLock", values);
    }

    public void cancelSafeLock(Long mailboxId) throws DaoException {
        mergeSettings(mailboxId, "safeLock", java.util.Collections.singletonMap("enabled", false));
    }

    /** Sets the mail flag bits of the register on the mail (bits already set stay). */
    public void modifyMailFlags(Long mailboxId, Long mailId, FlagUpdateRegister flags) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject meta = MailServiceImpl.meta(mailboxId, mailId);
            long value = meta.getLongValue("flags");
            for (Integer bit : flags.getMarks()) {
                value |= 1L << bit;
            }
            meta.put("flags", value);
            MailServiceImpl.writeMeta(mailboxId, mailId, meta);
        }
    }

    @Override
    public void delayHandle(Long mailboxId, Long mailId, long time) throws DaoException {
        setMailValue(mailboxId, mailId, "deferHandleTime", time);
    }

    public void cancelDelayHandle(Long mailboxId, Long mailId) throws DaoException {
        setMailValue(mailboxId, mailId, "deferHandleTime", null);
    }

    private static void setMailValue(Long mailboxId, Long mailId, String key, Object value) throws DaoException {
        synchronized (TargetStore.class) {
            if (!TargetStore.mailFile(mailboxId, mailId, ".json").exists()) {
                throw error("no mail " + mailId);
            }
            JSONObject meta = MailServiceImpl.meta(mailboxId, mailId);
            meta.put(key, value);
            MailServiceImpl.writeMeta(mailboxId, mailId, meta);
        }
    }

    /** Deletes a custom folder with the mails it still holds. */
    @Override
    public void destroyFolder(Long mailboxId, Integer folderId) throws DaoException {
        synchronized (TargetStore.class) {
            if (SystemFolderHelper.isSystemFolder(folderId)) {
                throw error("system folder " + folderId);
            }
            JSONObject mailbox = read(mailboxId);
            JSONArray folders = mailbox.getJSONArray("folders");
            for (int i = folders.size() - 1; i >= 0; i--) {
                if (folderId.equals(folders.getJSONObject(i).getInteger("folderId"))) {
                    folders.remove(i);
                }
            }
            write(mailboxId, mailbox);
            for (Mail mail : MailServiceImpl.allMails(mailboxId)) {
                if (folderId.equals(mail.getFolderId())) {
                    TargetStore.mailFile(mailboxId, mail.getMailId(), ".json").delete();
                    TargetStore.mailFile(mailboxId, mail.getMailId(), ".eml").delete();
                }
            }
        }
    }
}
