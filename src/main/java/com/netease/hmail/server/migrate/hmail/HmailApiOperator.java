package com.netease.hmail.server.migrate.hmail;

/**
 * The target account the RPC services act for: its address (uid), the session of a login (sid,
 * cookie, the client ip) and the account, rule and mailbox ids that the rule and mail calls name.
 */
public class HmailApiOperator {
    private String uid;
    private String userIp;
    private String sid;
    private String cookie;
    private Long accountId;
    private Long ruleId;
    private Long mailBoxId;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getMailBoxId() {
        return mailBoxId;
    }

    public void setMailBoxId(Long mailBoxId) {
        this.mailBoxId = mailBoxId;
    }
}
