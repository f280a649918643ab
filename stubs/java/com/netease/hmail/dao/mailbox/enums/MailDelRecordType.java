/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.enums;

/** How a mail was removed. */
public enum MailDelRecordType {
    RM_TYPE_UNKNOWN(0), RM_TYPE_WEB(1), RM_TYPE_POP3(2), RM_TYPE_IMAP(3), RM_TYPE_API(4), RM_TYPE_MAINTAIN_AUTO(5);

    private final int value;

    MailDelRecordType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
