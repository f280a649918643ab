/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.agent;

import java.util.List;

public class AgentAccountInfo {
    private Long id;
    private String agentEmail;
    private Integer folderId;
    private String password;
    private int port;
    private String server;
    private String name;
    private boolean authenticated;
    private boolean ignoreAntispam;
    private boolean autoSync;
    private boolean leaveOnServer;
    private boolean useSsl;
    private boolean delegatedSend;
    private List<String> originUidl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAgentEmail() {
        return agentEmail;
    }

    public void setAgentEmail(String agentEmail) {
        this.agentEmail = agentEmail;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isIgnoreAntispam() {
        return ignoreAntispam;
    }

    public void setIgnoreAntispam(boolean ignoreAntispam) {
        this.ignoreAntispam = ignoreAntispam;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public boolean isLeaveOnServer() {
        return leaveOnServer;
    }

    public void setLeaveOnServer(boolean leaveOnServer) {
        this.leaveOnServer = leaveOnServer;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public boolean isDelegatedSend() {
        return delegatedSend;
    }

    public void setDelegatedSend(boolean delegatedSend) {
        this.delegatedSend = delegatedSend;
    }

    public List<String> getOriginUidl() {
        return originUidl;
    }

    public void setOriginUidl(List<String> originUidl) {
        this.originUidl = originUidl;
    }
}
