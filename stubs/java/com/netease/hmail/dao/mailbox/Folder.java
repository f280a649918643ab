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
}
