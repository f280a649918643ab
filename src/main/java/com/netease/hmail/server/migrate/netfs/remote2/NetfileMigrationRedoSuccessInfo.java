/*
 * Record of one file re-uploaded by the redo path, written as JSON to the redo-success log. It
 * holds the cm account, the cm file id parsed from its string id, the cm folder the file came from
 * and the hm folder it went into.
 */
package com.netease.hmail.server.migrate.netfs.remote2;

import java.io.Serializable;

public class NetfileMigrationRedoSuccessInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String cmAccount;
    private Integer cmFileId;
    private Integer cmFolderId;
    private Long hmFolderId;
    
    public String getCmAccount() {
        return cmAccount;
    }
    public void setCmAccount(String cmAccount) {
        this.cmAccount = cmAccount;
    }
    public Integer getCmFileId() {
        return cmFileId;
    }
    public void setCmFileId(Integer cmFileId) {
        this.cmFileId = cmFileId;
    }
    public Integer getCmFolderId() {
        return cmFolderId;
    }
    public void setCmFolderId(Integer cmFolderId) {
        this.cmFolderId = cmFolderId;
    }
    public Long getHmFolderId() {
        return hmFolderId;
    }
    public void setHmFolderId(Long hmFolderId) {
        this.hmFolderId = hmFolderId;
    }

    
}
