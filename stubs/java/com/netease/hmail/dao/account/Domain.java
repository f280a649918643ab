/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import com.netease.hmail.dao.account.enums.DomainStatus;

/** A domain of the target, kept in domains/<name>.json; orgId 0 while it belongs to no organization. */
public class Domain {
    private Long id;
    private String name;
    private Long orgId;
    private DomainStatus status;
    private DomainFlags flags = new DomainFlags();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public DomainStatus getStatus() {
        return status;
    }

    public void setStatus(DomainStatus status) {
        this.status = status;
    }

    public DomainFlags getFlags() {
        return flags;
    }

    public void setFlags(DomainFlags flags) {
        this.flags = flags;
    }
}
