/*
 * Serializable record of one netfile migration item that failed. It holds the account, whether the
 * item is a folder, its parent folder id, its id and its name on the cm side, and the parent
 * folder id on the hm side. It is a plain bean with no logic: each field is read and written only
 * through its getter and setter.
 */
package com.netease.hmail.server.migrate.netfs.remote;

import java.io.Serializable;

public class NetfileErrInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cmAccount;
    
    private boolean isMigrateFolder;
    
    /**
     * Wrapper types let these parent ids stay null until set. The cm side holds an Integer while
     * the hm side holds a Long.
     */
    private Integer cmParentFolderId;
    
    private String cmMigrateId;

    private String cmMigrateName;

    private Long hmParentFodlerId;

    public String getCmAccount() {
        return cmAccount;
    }

    public void setCmAccount(String cmAccount) {
        this.cmAccount = cmAccount;
    }

    /**
     * Both accessors return the same flag. The JSON form names it migrateFolder, which
     * setMigrateFolder reads back.
     */
    public boolean isMigrateFolder() {
        return isMigrateFolder;
    }

    public boolean getMigrateFolder() {
        return isMigrateFolder;
    }

    /**
     * Both setters assign the same flag, so either property name fills it.
     */
    public void setIsMigrateFolder(boolean isMigrateFolder) {
        this.isMigrateFolder = isMigrateFolder;
    }

    public void setMigrateFolder(boolean isMigrateFolder) {
        this.isMigrateFolder = isMigrateFolder;
    }

    public Integer getCmParentFolderId() {
        return cmParentFolderId;
    }

    public void setCmParentFolderId(Integer cmParentFolderId) {
        this.cmParentFolderId = cmParentFolderId;
    }

    public String getCmMigrateId() {
        return cmMigrateId;
    }

    public void setCmMigrateId(String cmMigrateId) {
        this.cmMigrateId = cmMigrateId;
    }

    public String getCmMigrateName() {
        return cmMigrateName;
    }

    public void setCmMigrateName(String cmMigrateName) {
        this.cmMigrateName = cmMigrateName;
    }

    public Long getHmParentFodlerId() {
        return hmParentFodlerId;
    }

    public void setHmParentFodlerId(Long hmParentFodlerId) {
        this.hmParentFodlerId = hmParentFodlerId;
    }
}
