/*
 * Stand-in for the target mail server's domain admin DB access (its library cannot be had here):
 * a row of the domain table of conf/sql/ym.sql. Only the members the migration code calls.
 */
package com.netease.hmail.server.utils.ym;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class YmDomainDigest {
    private final String domain;
    private final int status;
    private final int sysVer;
    private final Timestamp expTime;
    private final String orgCoremailId;
    private final String orgName;
    private final int addrVisible;
    private final String notifyTitle;
    private final String notifyContent;
    private final int cosId;
    private final int accountNumLimit;

    YmDomainDigest(ResultSet rs) throws SQLException {
        domain = rs.getString("domain_name");
        status = rs.getInt("status");
        sysVer = rs.getInt("sys_ver");
        expTime = rs.getTimestamp("exp_time");
        orgCoremailId = rs.getString("org_coremail_id");
        orgName = rs.getString("org_name");
        addrVisible = rs.getInt("addr_visible");
        notifyTitle = rs.getString("notify_title");
        notifyContent = rs.getString("notify_content");
        cosId = rs.getInt("cos_id");
        accountNumLimit = rs.getInt("account_num_limit");
    }

    public String getDomain() {
        return domain;
    }

    public int getStatus() {
        return status;
    }

    public int getSysVer() {
        return sysVer;
    }

    /** Null when the domain does not expire. */
    public Timestamp getExpTime() {
        return expTime;
    }

    public String getOrgCoremailId() {
        return orgCoremailId;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getAddrVisible() {
        return addrVisible;
    }

    public String getNotifyTitle() {
        return notifyTitle;
    }

    public String getNotifyContent() {
        return notifyContent;
    }

    public int getCosId() {
        return cosId;
    }

    public int getAccountNumLimit() {
        return accountNumLimit;
    }
}
