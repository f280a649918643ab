/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.accessory;

import com.netease.hmail.dao.mailbox.enums.DeliveryMailType;

/** How far a mail the account sent has got to its recipients. */
public class MailDeliveryStatus {
    private Long deliveryId;
    private Long mailboxId;
    private Long mailId;
    private int deliveryCount;
    private String deliveryUid;
    private DeliveryMailType mailType;
    private String recipient;
    private String sender;
    private short status;
    private long statusModTime;
    private String subject;

    public Long getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(Long deliveryId) {
        this.deliveryId = deliveryId;
    }

    public Long getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(Long mailboxId) {
        this.mailboxId = mailboxId;
    }

    /** Null when the status matches no stored mail. */
    public Long getMailId() {
        return mailId;
    }

    public void setMailId(Long mailId) {
        this.mailId = mailId;
    }

    public int getDeliveryCount() {
        return deliveryCount;
    }

    public void setDeliveryCount(int deliveryCount) {
        this.deliveryCount = deliveryCount;
    }

    public String getDeliveryUid() {
        return deliveryUid;
    }

    public void setDeliveryUid(String deliveryUid) {
        this.deliveryUid = deliveryUid;
    }

    public DeliveryMailType getMailType() {
        return mailType;
    }

    public void setMailType(DeliveryMailType mailType) {
        this.mailType = mailType;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public long getStatusModTime() {
        return statusModTime;
    }

    public void setStatusModTime(long statusModTime) {
        this.statusModTime = statusModTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
