/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.agent;

import java.util.HashMap;
import java.util.Map;

/** A remote mailbox (POP3 or IMAP) whose mails an account fetches into one of its folders. */
public class AgentAccount {
    /** The attribute name of the flags in AgentServiceImpl.updateAgentAccount. */
    public static final String FIELD_FLAGS = "flags";

    private Long agentId;
    private Long mailboxId;
    private Integer folderId;
    private String email;
    private String password;
    private String serverAddress;
    private int serverPort;
    private String name;
    private long interval;
    private long flagsValue;
    private Map<String, Object> metaData = new HashMap<String, Object>();

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Long getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(Long mailboxId) {
        this.mailboxId = mailboxId;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Milliseconds between two fetches. */
    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getFlagsValue() {
        return flagsValue;
    }

    public void setFlagsValue(long flagsValue) {
        this.flagsValue = flagsValue;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }
}
