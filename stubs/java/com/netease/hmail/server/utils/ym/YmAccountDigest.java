/*
 * Stand-in for the target mail server's domain admin DB access (its library cannot be had here):
 * a row of the account table of conf/sql/ym.sql with its domain's name. Only the members the
 * migration code calls.
 */
package com.netease.hmail.server.utils.ym;

import java.sql.ResultSet;
import java.sql.SQLException;

public class YmAccountDigest {
    private final long accountId;
    private final String accountName;
    private final int domainId;
    private final String domainName;
    private final int status;
    private final int accountType;
    private final int junkFilter;

    YmAccountDigest(ResultSet rs) throws SQLException {
        accountId = rs.getLong("account_id");
        accountName = rs.getString("account_name");
        domainId = rs.getInt("domain_id");
        domainName = rs.getString("domain_name");
        status = rs.getInt("status");
        accountType = rs.getInt("account_type");
        junkFilter = rs.getInt("junk_filter");
    }

    public long getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getDomainId() {
        return domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public int getStatus() {
        return status;
    }

    /** 0 a person, any other a mail list. */
    public int getAccountType() {
        return accountType;
    }

    /** For a mail list: who may send to it. */
    public int getJunkFilter() {
        return junkFilter;
    }
}
