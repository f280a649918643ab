/*
 * Stand-in for the target mail server's data layer (its library cannot be had here): the short
 * form of a stored mail (stub.TargetStore's mail meta).
 */
package com.netease.hmail.dao.mailbox.mail;

import com.alibaba.fastjson.JSON;

public class MailSummary {
    private final Mail mail;

    public MailSummary(Mail mail) {
        this.mail = mail;
    }

    public Long getMailId() {
        return mail.getMailId();
    }

    public Long getMailboxId() {
        return mail.getMailboxId();
    }

    public Integer getFolderId() {
        return mail.getFolderId();
    }

    /** The mail's id in the system it was migrated from. */
    public String getOriginalUid() {
        return mail.getUniqueId();
    }

    public Long getArrivalTime() {
        return mail.getArrivalTime();
    }

    public Long getMailSize() {
        return mail.getSize();
    }

    public boolean isRemoved() {
        return mail.isRemoved();
    }

    /** The meta data as JSON text (read with Mail.getMapMetaData). */
    public String getMetadata() {
        return mail.getMetaData() == null ? null : JSON.toJSONString(mail.getMetaData());
    }
}
