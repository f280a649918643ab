package com.netease.hmail.server.migrate.cm.data;

import java.util.Date;
import java.util.Map;

/** A net-disk file as the list call gives it: id, folder, name and creation date. */
public class CMNetFolderFileInfo {
    private String id;
    private Integer fid;
    private String name;
    private long creationDate;

    public void readFromApiResult(Map<String, Object> map) {
        id = String.valueOf(map.get("id"));
        fid = (Integer) map.get("fid");
        name = (String) map.get("name");
        Date date = (Date) map.get("creationDate");
        creationDate = date == null ? 0L : date.getTime();
    }

    public String getId() {
        return id;
    }

    public Integer getFid() {
        return fid;
    }

    public String getName() {
        return name;
    }

    /** In ms. */
    public long getCreationDate() {
        return creationDate;
    }
}
