/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.mbox;

import java.util.Map;

public class MessageMetaInfo {
    private String originUniqueId;
    private long receivedTime;
    private long sentTime;
    private int fid;
    private byte label0;
    private int priority;
    private byte backgroundColor;
    private long flags;
    private Map<String, String> ctrls;

    public String getOriginUniqueId() {
        return originUniqueId;
    }

    public void setOriginUniqueId(String originUniqueId) {
        this.originUniqueId = originUniqueId;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public byte getLabel0() {
        return label0;
    }

    public void setLabel0(byte label0) {
        this.label0 = label0;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public byte getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(byte backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public Map<String, String> getCtrls() {
        return ctrls;
    }

    public void setCtrls(Map<String, String> ctrls) {
        this.ctrls = ctrls;
    }
}
