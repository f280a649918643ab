/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.folder;

/** A folder of the account; ids below 100 are system folders. */
public class FolderInfo {
    private Integer folderId;
    private String name;
    private Integer parent;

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

    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public boolean isSystemFolder() {
        return folderId != null && folderId < 100;
    }
}
