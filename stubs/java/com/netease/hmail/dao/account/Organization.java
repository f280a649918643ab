/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.util.LinkedHashMap;
import java.util.Map;

import com.netease.hmail.dao.account.enums.OrganizationStatus;
import com.netease.hmail.dao.db.entity.OrgCosRelation;

/** An organization (a customer owning domains), kept in orgs.json; externalId is the source's org id. */
public class Organization {
    private Long orgId;
    private String externalId;
    private String orgName;
    private long expireTime;
    private boolean addrBookVisible;
    private String bulletinSubject;
    private String bulletinContent;
    private long bulletinModifyTime;
    private Map<Long, OrgCosRelation> cosMap = new LinkedHashMap<Long, OrgCosRelation>();
    private OrganizationStatus status;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isAddrBookVisible() {
        return addrBookVisible;
    }

    public void setAddrBookVisible(boolean addrBookVisible) {
        this.addrBookVisible = addrBookVisible;
    }

    public String getBulletinSubject() {
        return bulletinSubject;
    }

    public void setBulletinSubject(String bulletinSubject) {
        this.bulletinSubject = bulletinSubject;
    }

    public String getBulletinContent() {
        return bulletinContent;
    }

    public void setBulletinContent(String bulletinContent) {
        this.bulletinContent = bulletinContent;
    }

    public long getBulletinModifyTime() {
        return bulletinModifyTime;
    }

    public void setBulletinModifyTime(long bulletinModifyTime) {
        this.bulletinModifyTime = bulletinModifyTime;
    }

    public Map<Long, OrgCosRelation> getCosMap() {
        return cosMap;
    }

    public void setCosMap(Map<Long, OrgCosRelation> cosMap) {
        this.cosMap = cosMap;
    }

    public OrganizationStatus getStatus() {
        return status;
    }

    public void setStatus(OrganizationStatus status) {
        this.status = status;
    }
}
