package com.netease.hmail.server.migrate.remote;

/**
 * A mail that failed to migrate: the account, the source mail id and the cause. The workers log
 * it as one JSON line to migrate.mail.failed.log; ErrMailMigrateService reads those lines back.
 */
public class MailErrInfo {
    private String account;
    private String cmId;
    private String cause;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCmId() {
        return cmId;
    }

    public void setCmId(String cmId) {
        this.cmId = cmId;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }
}
