/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

public class Folder {
    private Integer folderId;
    private String name;
    private int parentId;

    public Folder() {
    }

    public Folder(Integer folderId, String name, int parentId) {
        this.folderId = folderId;
        this.name = name;
        this.parentId = parentId;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    // A folder is open to POP and subscribed over IMAP unless its stored record says otherwise.
    private boolean enablePop3 = true;
    private boolean enableSubscribe = true;

    public boolean isEnablePop3() {
        return enablePop3;
    }

    public void setEnablePop3(boolean enablePop3) {
        this.enablePop3 = enablePop3;
    }

    public boolean isEnableSubscribe() {
        return enableSubscribe;
    }

    public void setEnableSubscribe(boolean enableSubscribe) {
        this.enableSubscribe = enableSubscribe;
    }
}
