package com.netease.hmail.server.migrate.netfs.data;

import java.io.File;

/**
 * A file to upload: the local file, the name it gets, the owner's net-disk uid and the id of the
 * directory it goes into.
 */
public class NFNewFile {
    private File file;
    private String fileName;
    private String uid;
    private Long parentId;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String toString() {
        return "file=" + file + ", name=" + fileName + ", uid=" + uid + ", parent_id=" + parentId;
    }
}
