package com.netease.hmail.server.migrate.cm.data;

/**
 * A contact group of the source address book: its id, its name, and whether the server reserves it.
 */
public class CMDataGroupInfo {
    private String groupId;
    private String groupName;
    private Boolean isReserved;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** A group without the reserved key counts as not reserved. */
    public boolean isReserved() {
        return isReserved != null && isReserved;
    }

    public void setIsReserved(Boolean isReserved) {
        this.isReserved = isReserved;
    }
}
