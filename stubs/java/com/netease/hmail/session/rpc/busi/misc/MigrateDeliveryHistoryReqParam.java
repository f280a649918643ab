/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.misc;

public class MigrateDeliveryHistoryReqParam {
    private String mailUniqueId;
    private int count;
    private String deliveryUid;
    private short deliveryMailType;
    private String rcpt;
    private String sender;
    private short deliveryResult;
    private String subject;
    private long modifyTime;

    public String getMailUniqueId() {
        return mailUniqueId;
    }

    public void setMailUniqueId(String mailUniqueId) {
        this.mailUniqueId = mailUniqueId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDeliveryUid() {
        return deliveryUid;
    }

    public void setDeliveryUid(String deliveryUid) {
        this.deliveryUid = deliveryUid;
    }

    public short getDeliveryMailType() {
        return deliveryMailType;
    }

    public void setDeliveryMailType(short deliveryMailType) {
        this.deliveryMailType = deliveryMailType;
    }

    public String getRcpt() {
        return rcpt;
    }

    public void setRcpt(String rcpt) {
        this.rcpt = rcpt;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public short getDeliveryResult() {
        return deliveryResult;
    }

    public void setDeliveryResult(short deliveryResult) {
        this.deliveryResult = deliveryResult;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }
}
