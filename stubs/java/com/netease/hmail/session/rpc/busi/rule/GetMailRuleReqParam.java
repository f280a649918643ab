/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.rule;

public class GetMailRuleReqParam {
    private MailRuleInfo rule;
    private boolean noBlackList;
    private boolean noWhiteList;
    private String userAtDomain;

    public MailRuleInfo getRule() {
        return rule;
    }

    public void setRule(MailRuleInfo rule) {
        this.rule = rule;
    }

    public boolean isNoBlackList() {
        return noBlackList;
    }

    public void setNoBlackList(boolean noBlackList) {
        this.noBlackList = noBlackList;
    }

    public boolean isNoWhiteList() {
        return noWhiteList;
    }

    public void setNoWhiteList(boolean noWhiteList) {
        this.noWhiteList = noWhiteList;
    }

    public String getUserAtDomain() {
        return userAtDomain;
    }

    public void setUserAtDomain(String userAtDomain) {
        this.userAtDomain = userAtDomain;
    }
}
