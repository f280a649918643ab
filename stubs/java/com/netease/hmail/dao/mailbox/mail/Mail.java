/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.mail;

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
    private boolean read;
    private boolean forwarded;
    private boolean replied;
    private boolean draft;
    private boolean pop3Read;
    private Long size;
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
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public boolean isReplied() {
        return replied;
    }

    public void setReplied(boolean replied) {
        this.replied = replied;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean isPop3Read() {
        return pop3Read;
    }

    public void setPop3Read(boolean pop3Read) {
        this.pop3Read = pop3Read;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /** The mail's id in the system it was migrated from. */
    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
