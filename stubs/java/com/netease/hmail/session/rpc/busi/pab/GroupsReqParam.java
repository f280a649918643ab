/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.pab;

import java.util.List;

public class GroupsReqParam {
    private List<PabGroupInfo> groups;

    public List<PabGroupInfo> getGroups() {
        return groups;
    }

    public void setGroups(List<PabGroupInfo> groups) {
        this.groups = groups;
    }
}
