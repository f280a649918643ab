/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.user;

public class ListMailOpHistoryReqParam {
    private String userNameWithDomain;

    public String getUserNameWithDomain() {
        return userNameWithDomain;
    }

    public void setUserNameWithDomain(String userNameWithDomain) {
        this.userNameWithDomain = userNameWithDomain;
    }
}
