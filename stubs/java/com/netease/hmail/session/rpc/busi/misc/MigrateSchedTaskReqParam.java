/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.misc;

public class MigrateSchedTaskReqParam {
    private String mailUniqueId;
    private boolean showOneRcpt;
    private long scheduledTime;

    public String getMailUniqueId() {
        return mailUniqueId;
    }

    public void setMailUniqueId(String mailUniqueId) {
        this.mailUniqueId = mailUniqueId;
    }

    public boolean isShowOneRcpt() {
        return showOneRcpt;
    }

    public void setShowOneRcpt(boolean showOneRcpt) {
        this.showOneRcpt = showOneRcpt;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }
}
