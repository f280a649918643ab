/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

/** Account attributes to update; a null one is left as it is. */
public class AccountAssistAttrSet {
    private Long extraMailboxSizeLimit;

    public Long getExtraMailboxSizeLimit() {
        return extraMailboxSizeLimit;
    }

    public void setExtraMailboxSizeLimit(long extraMailboxSizeLimit) {
        this.extraMailboxSizeLimit = extraMailboxSizeLimit;
    }

    private Byte mailListRight;

    public Byte getMailListRight() {
        return mailListRight;
    }

    public void setMailListRight(byte mailListRight) {
        this.mailListRight = mailListRight;
    }
}
