package com.netease.hmail.server.migrate.netfs.remote2;

import java.util.HashMap;
import java.util.Map;

/**
 * What one account's net-disk upload has done so far, kept as a JSON line in the migrated net-file
 * log: the folders made (name to target folder id) and the time the account was last migrated up
 * to (endTime, ms).
 */
public class MigratedNetFileInfo {
    private String uid;
    private long endTime = 0;
    private Map<String, Long> folderIds = new HashMap<String, Long>();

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

    public Map<String, Long> getFolderIds() {
        return folderIds;
    }

    public void setFolderIds(Map<String, Long> folderIds) {
        this.folderIds = folderIds;
    }

    public void addFolderId(String folderName, Long hmFolderId) {
        folderIds.put(folderName, hmFolderId);
    }
}
