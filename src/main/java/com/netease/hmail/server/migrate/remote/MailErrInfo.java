package com.netease.hmail.server.migrate.remote;

/**
 * One mail that failed to migrate, as the account workers log it (JSON) to the failed-mail log:
 * the account, the source mail id and the failure's message.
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
