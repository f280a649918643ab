/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.mail;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/** A mail's meta as the store keeps it in <mail id>.json beside its .eml. */
public class Mail {
    private Long mailboxId;
    private Long mailId;
    private Integer folderId;
    private Long orgId;
    private Long arrivalTime;
    private Long sendTime;
    private Long modifyTime;
    private Long modifyFolderTime;
    private byte priority = 3;
    private Long size;
    /** The flag bits: 0x1 read, 0x4 attached, 0x20 replied, 0x40 forwarded, 0x80 draft, 0x2000 read by POP3, ... */
    private long flags;
    private byte label;
    private byte backgroundColor;
    private Map<String, Object> metaData;
    private String uniqueId;
    private StoredMessageDescriptor messageDescriptor;

    @JSONField(serialize = false, deserialize = false)
    public StoredMessageDescriptor getMessageDescriptor() {
        return messageDescriptor;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setMessageDescriptor(StoredMessageDescriptor messageDescriptor) {
        this.messageDescriptor = messageDescriptor;
    }

    /** The descriptor holds the whole message now: its size is known. */
    public void dataStored() {
        size = messageDescriptor.getSize();
    }

    public Long getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(Long mailboxId) {
        this.mailboxId = mailboxId;
    }

    public Long getMailId() {
        return mailId;
    }

    public void setMailId(Long mailId) {
        this.mailId = mailId;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Long getSendTime() {
        return sendTime;
    }

    public void setSendTime(Long sendTime) {
        this.sendTime = sendTime;
    }

    public Long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getModifyFolderTime() {
        return modifyFolderTime;
    }

    public void setModifyFolderTime(Long modifyFolderTime) {
        this.modifyFolderTime = modifyFolderTime;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = (byte) priority;
    }

    public boolean isRead() {
        return (flags & 0x1L) != 0;
    }

    public void setRead(boolean read) {
        flags = read ? flags | 0x1L : flags & ~0x1L;
    }

    public boolean isForwarded() {
        return (flags & 0x40L) != 0;
    }

    public void setForwarded(boolean forwarded) {
        flags = forwarded ? flags | 0x40L : flags & ~0x40L;
    }

    public boolean isReplied() {
        return (flags & 0x20L) != 0;
    }

    public void setReplied(boolean replied) {
        flags = replied ? flags | 0x20L : flags & ~0x20L;
    }

    public boolean isDraft() {
        return (flags & 0x80L) != 0;
    }

    public void setDraft(boolean draft) {
        flags = draft ? flags | 0x80L : flags & ~0x80L;
    }

    public boolean isPop3Read() {
        return (flags & 0x2000L) != 0;
    }

    public void setPop3Read(boolean pop3Read) {
        flags = pop3Read ? flags | 0x2000L : flags & ~0x2000L;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public void markFlags(long mask) {
        flags |= mask;
    }

    @JSONField(serialize = false, deserialize = false)
    public long getFlagsValue() {
        return flags;
    }

    @JSONField(deserialize = false)
    public void setSize(long size) {
        this.size = size;
    }

    /** The sending-state bits (see dao.mailbox.MailFlags). */
    @JSONField(serialize = false, deserialize = false)
    public boolean isScheduleDelivery() {
        return new com.netease.hmail.dao.mailbox.MailFlags(flags).isScheduleDelivery();
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isRcptQueued() {
        return new com.netease.hmail.dao.mailbox.MailFlags(flags).isRcptQueued();
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isRcptSucceed() {
        return new com.netease.hmail.dao.mailbox.MailFlags(flags).isRcptSucceed();
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isRcptFailed() {
        return new com.netease.hmail.dao.mailbox.MailFlags(flags).isRcptFailed();
    }

    public boolean isAttached() {
        return (flags & 0x4L) != 0;
    }

    public void setAttached(boolean attached) {
        flags = attached ? flags | 0x4L : flags & ~0x4L;
    }

    public byte getLabel() {
        return label;
    }

    public void setLabel(byte label) {
        this.label = label;
    }

    public byte getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(byte backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Extra facts of the mail (see enums.MetaSubData for the names). */
    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }

    /** The subject set on the mail, else the one of its message. */
    public String getSubject() {
        return subject != null || messageDescriptor == null ? subject : messageDescriptor.getSubject();
    }

    /** The mail's id in the system it was migrated from. */
    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    private String subject;
    private String sender;
    private String recipient;
    private boolean removed;
    private boolean showOneRcpt;
    private Long deferHandleTime;
    private String mailStructValue;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    @JSONField(serialize = false, deserialize = false)
    public String getDbSubject() {
        return getSubject();
    }

    @JSONField(serialize = false, deserialize = false)
    public String getDbRecipient() {
        return recipient;
    }

    /** Removed mails stay in the store, marked, until they are restored (unremoveMail). */
    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isShowOneRcpt() {
        return showOneRcpt;
    }

    public void setShowOneRcpt(boolean showOneRcpt) {
        this.showOneRcpt = showOneRcpt;
    }

    /** When the mail is to be handled later (delayHandle), else null. */
    public Long getDeferHandleTime() {
        return deferHandleTime;
    }

    public void setDeferHandleTime(Long deferHandleTime) {
        this.deferHandleTime = deferHandleTime;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isDeferHandle() {
        return deferHandleTime != null;
    }

    /** The structure of the mail's parts, as the archive keeps it. */
    public String getMailStructValue() {
        return mailStructValue;
    }

    public void setMailStructValue(String mailStructValue) {
        this.mailStructValue = mailStructValue;
    }

    /** Meta data in the JSON text form of MailSummary.getMetadata, as a map (empty for null). */
    public static Map<String, Object> getMapMetaData(String metadata) {
        Map<String, Object> map = new java.util.HashMap<String, Object>();
        if (metadata != null) {
            map.putAll(com.alibaba.fastjson.JSON.parseObject(metadata));
        }
        return map;
    }
}
