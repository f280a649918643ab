/*
 * Stand-in for the target mail server's domain admin DB access (its library cannot be had here):
 * reads and updates the tables of conf/sql/ym.sql over JDBC. The database is the one of system
 * property stub.admindb (default jdbc:mysql://127.0.0.1:3306/ym?user=root) until setDomainDbUrl
 * names another. Only the members the migration code calls.
 */
package com.netease.hmail.server.utils.ym;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DomainAdminDbHelper {
    private static final DomainAdminDbHelper DEFAULT = new DomainAdminDbHelper();

    private volatile String url = System.getProperty("stub.admindb", "jdbc:mysql://127.0.0.1:3306/ym?user=root");

    public static DomainAdminDbHelper getDefaultInstance() {
        return DEFAULT;
    }

    public void setDomainDbUrl(String url) {
        this.url = url;
    }

    private PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    private int update(String sql, Object... args) throws SQLException {
        Connection conn = DriverManager.getConnection(url);
        try {
            return prepare(conn, sql, args).executeUpdate();
        } finally {
            conn.close();
        }
    }

    /** The domain's row, or null. */
    public YmDomainDigest getDomainInfo(String domainName) throws SQLException {
        Connection conn = DriverManager.getConnection(url);
        try {
            ResultSet rs = prepare(conn, "SELECT * FROM domain WHERE domain_name = ?", domainName).executeQuery();
            return rs.next() ? new YmDomainDigest(rs) : null;
        } finally {
            conn.close();
        }
    }

    /** The domain's accounts in the order of their ids. */
    public List<YmAccountDigest> getAccountInfos(String domainName) throws SQLException {
        Connection conn = DriverManager.getConnection(url);
        try {
            ResultSet rs = prepare(conn, "SELECT a.*, d.domain_name FROM account a JOIN domain d"
                    + " ON a.domain_id = d.domain_id WHERE d.domain_name = ? ORDER BY a.account_id", domainName)
                    .executeQuery();
            List<YmAccountDigest> list = new ArrayList<YmAccountDigest>();
            while (rs.next()) {
                list.add(new YmAccountDigest(rs));
            }
            return list;
        } finally {
            conn.close();
        }
    }

    /** The account ids of the mail list's members. */
    public List<Long> getMaliListMemberIds(long listId, long domainId) throws SQLException {
        Connection conn = DriverManager.getConnection(url);
        try {
            ResultSet rs = prepare(conn, "SELECT member_id FROM maillist_member WHERE list_id = ? AND domain_id = ?"
                    + " ORDER BY member_id", listId, domainId).executeQuery();
            List<Long> ids = new ArrayList<Long>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        } finally {
            conn.close();
        }
    }

    /**
     * Sets status and sys_ver only while the domain still has oldStatus and oldSysVer; returns the
     * number of rows changed (0 when it had other values).
     */
    public int updateDomainStatusAndSysVer(int status, int oldStatus, int sysVer, int oldSysVer, String domainName)
            throws SQLException {
        return update("UPDATE domain SET status = ?, sys_ver = ? WHERE domain_name = ? AND status = ? AND sys_ver = ?",
                status, sysVer, domainName, oldStatus, oldSysVer);
    }

    public int forceUpdateDomainStatusAndSysVer(int status, int sysVer, String domainName) throws SQLException {
        return update("UPDATE domain SET status = ?, sys_ver = ? WHERE domain_name = ?", status, sysVer, domainName);
    }
}
