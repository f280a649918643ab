/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.enums;

/** The names of a mail's extra facts (Mail.getMetaData()). */
public enum MetaSubData {
    META_DATA_MAIL_ATTACHMENT_TYPE("attachmentType"), META_DATA_SECURITY_PASSWORD("securityPassword"),
    META_DATA_MAIL_RECALL_STATUS("recallStatus"), META_DATA_MEMO("memo"), META_SHOW_ONE_RCPT("showOneRcpt"),
    META_CM_ROOT_ID("cmRootId"), META_FAKE("fake");

    private final String name;

    MetaSubData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
