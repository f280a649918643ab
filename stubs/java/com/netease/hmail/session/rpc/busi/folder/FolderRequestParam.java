/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.folder;

import java.util.List;

public class FolderRequestParam {
    private List<FolderInfo> folderInfos;

    public List<FolderInfo> getFolderInfos() {
        return folderInfos;
    }

    public void setFolderInfos(List<FolderInfo> folderInfos) {
        this.folderInfos = folderInfos;
    }
}
