/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.misc;

public class MigrateMailReqParam {
    private String originMailUniqueId;
    private com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo metaInfo;

    public String getOriginMailUniqueId() {
        return originMailUniqueId;
    }

    public void setOriginMailUniqueId(String originMailUniqueId) {
        this.originMailUniqueId = originMailUniqueId;
    }

    public com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(com.netease.hmail.session.rpc.busi.mbox.MessageMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }
}
