package com.netease.hmail.server.migrate.internal.http;

/**
 * One failed mail as the account worker writes it to the mail failure log (as JSON) and
 * FailedRedoMigrateService reads it back: the account, its password and the source mail id.
 */
public class RedoInfo {
    private String account;
    private String pwd;
    private String cmId;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getCmId() {
        return cmId;
    }

    public void setCmId(String cmId) {
        this.cmId = cmId;
    }
}
