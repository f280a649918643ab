/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.mailbox.enums.AntiSpamDispose;
import com.netease.hmail.dao.mailbox.enums.AntiSpamLevel;

/** A mailbox with the totals of the mails it holds. */
public class Mailbox {
    private final Long mailboxId;
    private final int totalMailCount;
    private final long totalMailSize;

    public Mailbox(Long mailboxId, int totalMailCount, long totalMailSize) {
        this.mailboxId = mailboxId;
        this.totalMailCount = totalMailCount;
        this.totalMailSize = totalMailSize;
    }

    public Long getMailboxId() {
        return mailboxId;
    }

    public int getTotalMailCount() {
        return totalMailCount;
    }

    public long getTotalMailSize() {
        return totalMailSize;
    }

    private Long ruleId;

    /** The id of the mailbox's mail rule, null when it has none. */
    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    private AntiSpamLevel antiSpamLevel;
    private AntiSpamDispose antiSpamDispose;

    public AntiSpamLevel getAntiSpamLevel() {
        return antiSpamLevel;
    }

    public void setAntiSpamLevel(AntiSpamLevel antiSpamLevel) {
        this.antiSpamLevel = antiSpamLevel;
    }

    public AntiSpamDispose getAntiSpamDispose() {
        return antiSpamDispose;
    }

    public void setAntiSpamDispose(AntiSpamDispose antiSpamDispose) {
        this.antiSpamDispose = antiSpamDispose;
    }

    /** The anti-spam strategy as JSON: level, dispose and the folder of each spam type (folders null: none). */
    public static String createAntiSpamMetaData(AntiSpamLevel level, AntiSpamDispose dispose, AntiSpamFolderMap folders) {
        JSONObject meta = new JSONObject(true);
        meta.put("level", level == null ? null : level.name());
        meta.put("dispose", dispose == null ? null : dispose.name());
        meta.put("folders", folders == null ? null : folders.getType2Folder());
        return JSON.toJSONString(meta);
    }

    /** The anti-virus strategy as JSON: the action on a cleaned, failed and undetermined scan, and the notices. */
    public static String createAntiVirusMetaData(Byte onSucceed, Byte onFailed, Byte onUndetermined, byte noticeFlags) {
        JSONObject meta = new JSONObject(true);
        meta.put("onSucceed", onSucceed);
        meta.put("onFailed", onFailed);
        meta.put("onUndetermined", onUndetermined);
        meta.put("noticeFlags", noticeFlags);
        return JSON.toJSONString(meta);
    }
}
