/*
 * Stand-in for the archive server's protocol library (it cannot be had here): one mail handed to
 * the archive.
 */
package com.netease.mail.archive.protocol;

public class Message {
    private String domain;
    private String account;
    private Long mailId;
    private String subject;
    private String mailStruct;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Long getMailId() {
        return mailId;
    }

    public void setMailId(Long mailId) {
        this.mailId = mailId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMailStruct() {
        return mailStruct;
    }

    public void setMailStruct(String mailStruct) {
        this.mailStruct = mailStruct;
    }
}
