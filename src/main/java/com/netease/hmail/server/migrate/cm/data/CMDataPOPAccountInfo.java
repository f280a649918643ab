/*
 * Holds the settings and status of one POP-style external mail account read from an API result
 * map, with a getter and setter per field. readFromApiResult copies each known key of the map into
 * the matching field, widens numeric ids to Long and lifts the status code out of a nested stats
 * map. clone gives a field-by-field copy, so a caller can change one copy's settings without
 * touching the other. The static set groups four status codes next to the single NORMAL constant;
 * neither is read within this class.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMDataPOPAccountInfo implements Cloneable {
    /**
     * Filled by the static block below when the class loads, so it is complete before any instance
     * is created.
     */
    public static final Set<String> NORMAL_STAT_CODE_SET = new HashSet<String>();
    public static final String NORMAL_STAT_CODE = "NORMAL";
    static {
        NORMAL_STAT_CODE_SET.add("PENDING");
        NORMAL_STAT_CODE_SET.add("CONNECTING");
        NORMAL_STAT_CODE_SET.add("RUNNING");
        NORMAL_STAT_CODE_SET.add("S_OK");
    }

    /**
     * All fields start null; readFromApiResult overwrites each of them except folderName, and
     * overwrites statCode only when a stats map is present.
     */
    private Long id = null;
    private String type = null;
    private String server = null;
    private Integer port = null;
    private String userName = null;
    private String password = null;
    private Long folderId = null;
    private String folderName = null;
    private String name = null;
    private String statCode = null;
    private Boolean leaveOnServer = null;
    private Boolean useSSL = null;
    private Boolean autoSync = null;
    private Integer limitDays = null;
    private Boolean ignoreAntispam = null;
    private Boolean authenticated = null;
    private Boolean delegatedSend = null;
    private Boolean flatFolderMode = null;
    private Boolean subscribedOnly = null;

    private static  Logger logger = LoggerFactory.getLogger(CMDataPOPAccountInfo.class);

    /**
     * Precondition: result must be a Map with String keys, or the first cast throws
     * ClassCastException. Each value is cast to its field's type, so a key holding another type
     * (say a Long for port) throws ClassCastException and leaves the fields assigned before it
     * already changed. An absent key sets its field to null.
     */
    public void readFromApiResult(Object result) {
        Map<String, Object> varMap = (Map<String, Object>)result;
        name = (String)varMap.get("name");
        type = (String)varMap.get("type");
        userName = (String)varMap.get("username");
        password = (String)varMap.get("password");
        server = (String)varMap.get("server");
        port = (Integer) varMap.get("port");

        // The id may arrive as any Number and is widened to long, so an Integer 42 and a Long 42
        // both give 42L; a missing id resets id to null rather than keeping an earlier value.
        Number tmp = (Number)varMap.get("id");
        if(tmp != null) {
            id = tmp.longValue();
        } else {
            id = null;
        }

        // Unlike id, fid is cast to Integer before being held as a Number, so only an Integer or
        // null passes this cast; it is then widened to Long the same way.
        tmp = (Integer)varMap.get("fid");

        if(tmp != null) {
            folderId = tmp.longValue();
        } else {
            folderId = null;
        }

        useSSL = (Boolean)varMap.get("useSSL");
        leaveOnServer = (Boolean)varMap.get("leaveOnServer");
        autoSync = (Boolean)varMap.get("autoSync");
        ignoreAntispam = (Boolean)varMap.get("ignoreAntispam");
        authenticated = (Boolean)varMap.get("authenticated");
        delegatedSend = (Boolean)varMap.get("delegatedSend");
        flatFolderMode = (Boolean)varMap.get("flatFolderMode");
        subscribedOnly = (Boolean)varMap.get("subscribedOnly");
        limitDays = (Integer)varMap.get("limitDays");

        // statCode comes from the code key of the nested stats map; when stats is missing,
        // statCode keeps the value it had before the call, unlike the other fields, which are
        // reset to null.
        Map statsMap = (Map)varMap.get("stats");
        if(statsMap != null) {
            statCode = (String)statsMap.get("code");
        }
    }

    /**
     * Uses the shallow copy of Object.clone: every field is a String or a boxed number or Boolean,
     * so the copy shares those references. Because the class implements Cloneable, super.clone
     * does not throw here and the null branch is not reached.
     */
    @Override
    public CMDataPOPAccountInfo clone() {
        try {
            return (CMDataPOPAccountInfo)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getServer() {
        return server;
    }
    public void setServer(String server) {
        this.server = server;
    }
    public Integer getPort() {
        return port;
    }
    public void setPort(Integer port) {
        this.port = port;
    }
    public Long getFolderId() {
        return folderId;
    }
    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }
    public String getStatCode() {
        return statCode;
    }
    public void setStatCode(String statCode) {
        this.statCode = statCode;
    }
    public Boolean getLeaveOnServer() {
        return leaveOnServer;
    }
    public void setLeaveOnServer(Boolean leaveOnServer) {
        this.leaveOnServer = leaveOnServer;
    }
    public Boolean getUseSSL() {
        return useSSL;
    }
    public void setUseSSL(Boolean useSSL) {
        this.useSSL = useSSL;
    }
    public Boolean getAutoSync() {
        return autoSync;
    }
    public void setAutoSync(Boolean autoSync) {
        this.autoSync = autoSync;
    }
    public Integer getLimitDays() {
        return limitDays;
    }
    public void setLimitDays(Integer limitDays) {
        this.limitDays = limitDays;
    }
    public Boolean getIgnoreAntispam() {
        return ignoreAntispam;
    }
    public void setIgnoreAntispam(Boolean ignoreAntispam) {
        this.ignoreAntispam = ignoreAntispam;
    }
    public Boolean getAuthenticated() {
        return authenticated;
    }
    public void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }
    public Boolean getDelegatedSend() {
        return delegatedSend;
    }
    public void setDelegatedSend(Boolean delegatedSend) {
        this.delegatedSend = delegatedSend;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getFolderName() {
        return folderName;
    }
    public void setFolderName(String foldername) {
        this.folderName = foldername;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public Boolean getFlatFolderMode() {
        return flatFolderMode;
    }

    public void setFlatFolderMode(Boolean flatFolderMode) {
        this.flatFolderMode = flatFolderMode;
    }

    public Boolean getSubscribedOnly() {
        return subscribedOnly;
    }

    public void setSubscribedOnly(Boolean subscribedOnly) {
        this.subscribedOnly = subscribedOnly;
    }
}
