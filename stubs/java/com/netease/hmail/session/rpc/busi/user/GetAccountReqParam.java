/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.user;

public class GetAccountReqParam {
    private String nameAtDomain;
    private boolean returnBasicInfo;
    private boolean returnName;

    public String getNameAtDomain() {
        return nameAtDomain;
    }

    public void setNameAtDomain(String nameAtDomain) {
        this.nameAtDomain = nameAtDomain;
    }

    public boolean isReturnBasicInfo() {
        return returnBasicInfo;
    }

    public void setReturnBasicInfo(boolean returnBasicInfo) {
        this.returnBasicInfo = returnBasicInfo;
    }

    public boolean isReturnName() {
        return returnName;
    }

    public void setReturnName(boolean returnName) {
        this.returnName = returnName;
    }
}
