/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

/** A class of service: the mailbox limits. */
public class Cos {
    private long mailBoxSizeLimit;
    private long mailCountLimit;

    public long getMailBoxSizeLimit() {
        return mailBoxSizeLimit;
    }

    public void setMailBoxSizeLimit(long mailBoxSizeLimit) {
        this.mailBoxSizeLimit = mailBoxSizeLimit;
    }

    public long getMailCountLimit() {
        return mailCountLimit;
    }

    public void setMailCountLimit(long mailCountLimit) {
        this.mailCountLimit = mailCountLimit;
    }

    private boolean enableAutoReply = true;

    public boolean isEnableAutoReply() {
        return enableAutoReply;
    }

    public void setEnableAutoReply(boolean enableAutoReply) {
        this.enableAutoReply = enableAutoReply;
    }
}
