/*
 * Stand-in for the target mail server's RPC client library (com.netease.hmail.session.rpc; it
 * cannot be had here): a bean the RPC services build or read. Only the members the code calls;
 * the calls are answered in-process by stub.TargetRpc over the target store.
 */
package com.netease.hmail.session.rpc.busi.pab;

import java.util.List;
import java.util.Map;

public class PabContactInfo {
    private Long id;
    private Map<String, Object> attrs;
    private List<Long> longGroupIds;
    private List<Integer> groupIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    public List<Long> getLongGroupIds() {
        return longGroupIds;
    }

    public void setLongGroupIds(List<Long> longGroupIds) {
        this.longGroupIds = longGroupIds;
    }

    /** The group ids in their int form (longGroupIds, when set, is used instead). */
    public List<Integer> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Integer> groupIds) {
        this.groupIds = groupIds;
    }
}
