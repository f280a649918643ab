/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.db.entity;

/** A class of service an organization may use, with how many accounts may have it. */
public class OrgCosRelation {
    private Long cosId;
    private int userCountLimit;

    public Long getCosId() {
        return cosId;
    }

    public void setCosId(Long cosId) {
        this.cosId = cosId;
    }

    public int getUserCountLimit() {
        return userCountLimit;
    }

    public void setUserCountLimit(int userCountLimit) {
        this.userCountLimit = userCountLimit;
    }
}
