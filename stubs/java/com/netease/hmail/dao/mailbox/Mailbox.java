/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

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
}
