package com.netease.hmail.server.migrate.netfs.remote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What one account's net-disk migration has done so far, kept as a JSON line in the migrated
 * net-file log: the source folder ids with the target folder ids made for them, the creation date
 * of the newest file uploaded (endTime, ms) and the ids of the files uploaded with that date.
 */
public class MigratedNetFileInfo {
    private String uid;
    private long endTime = 0;
    private Map<Integer, Long> folderIds = new HashMap<Integer, Long>();
    private Set<String> fileIds = new HashSet<String>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Map<Integer, Long> getFolderIds() {
        return folderIds;
    }

    public void setFolderIds(Map<Integer, Long> folderIds) {
        this.folderIds = folderIds;
    }

    public void addFolderId(Integer cmFolderId, Long hmFolderId) {
        folderIds.put(cmFolderId, hmFolderId);
    }

    public Set<String> getFileIds() {
        return fileIds;
    }

    public void setFileIds(Set<String> fileIds) {
        this.fileIds = fileIds;
    }

    public void addFileId(String fileId) {
        fileIds.add(fileId);
    }

    public void clearFileIds() {
        fileIds.clear();
    }

    public boolean containsFile(String fileId) {
        return fileIds.contains(fileId);
    }
}
