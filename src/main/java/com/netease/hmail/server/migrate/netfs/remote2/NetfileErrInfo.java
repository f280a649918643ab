/*
 * Failure record that the worker serializes to JSON in its failure log. Folder failures set only
 * the account and the folder flag. File failures also carry the cm file id, its URL-encoded name,
 * the cm parent folder id and the hm parent folder id, which doReMigrateNetFiles uses to list the
 * parent and re-upload the matching file.
 */
package com.netease.hmail.server.migrate.netfs.remote2;

import java.io.Serializable;

public class NetfileErrInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String cmAccount;
    private boolean isMigrateFolder;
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
    public boolean isMigrateFolder() {
        return isMigrateFolder;
    }
    /**
     * Returns the same flag as isMigrateFolder, under a get-prefixed name.
     */
    public boolean getMigrateFolder() {
        return isMigrateFolder;
    }
    public void setIsMigrateFolder(boolean isMigrateFolder) {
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
