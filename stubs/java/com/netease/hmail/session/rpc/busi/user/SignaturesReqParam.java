/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.user;

import java.util.List;

public class SignaturesReqParam {
    private List<Long> signIds;
    private List<SignatureItem> signatures;

    public List<Long> getSignIds() {
        return signIds;
    }

    public void setSignIds(List<Long> signIds) {
        this.signIds = signIds;
    }

    public List<SignatureItem> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<SignatureItem> signatures) {
        this.signatures = signatures;
    }
}
