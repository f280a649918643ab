package com.netease.hmail.server.migrate.netfs.data;

/**
 * A net-disk file as the NetFS server names it in JSON: id, name and the id of its directory.
 */
public class FileInfo {
    private Long id;
    private String fileName;
    private Long parentId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
