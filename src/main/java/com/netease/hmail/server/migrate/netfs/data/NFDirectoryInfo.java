package com.netease.hmail.server.migrate.netfs.data;

/**
 * A net-disk directory as the NetFS server names it in JSON: id, owner (id and account), parent id
 * (-1: under the root) and name.
 */
public class NFDirectoryInfo {
    private Long id;
    private Long ownerId;
    private String owner;
    private Long parentId;
    private String dirName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }
}
