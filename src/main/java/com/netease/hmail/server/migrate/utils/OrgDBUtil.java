/*
 * Holds one process-wide connection pool to an Oracle organization database and answers two
 * lookups over its t_domain table: the org id for a domain, and the domains that count as
 * effective for an org. The single instance is built in a static block, but its pool exists only
 * after init picks a database by location, so init must be called before either query. Each query
 * borrows a pooled connection and closes it in finally, which hands it back to the pool.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.common.jdbc.DriverManagerDataSource;
import com.netease.hmail.server.migrate.SysConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class OrgDBUtil {
    private static final OrgDBUtil instance;
    private DataSource           dataSource;

    static {
        instance = new OrgDBUtil();
    }

    private OrgDBUtil() {
    }

    public static OrgDBUtil getInstance() {
        return instance;
    }

    /**
     * Accepts only "hz" or "bj"; any other location throws. The chosen location's built-in URL is
     * passed as the fallback for the org-db-url setting, so a configured value applies to both
     * locations alike.
     */
    public void init(String location) throws ClassNotFoundException {
        String hzDBUrl = "jdbc:oracle:thin:@db-hz.example:9146/qiyemail";
        String bjDBUrl = "jdbc:oracle:thin:@192.168.224.5:9146/qiyemail";
        String dbUrl = null;
        String user = "org";
        String pwd = "<DB_PASSWORD>";

        if (location.equals("hz")) {
            dbUrl = SysConfig.getSetting("org-db-url", hzDBUrl);
        } else if (location.equals("bj")) {
            dbUrl = SysConfig.getSetting("org-db-url", bjDBUrl);
        } else {
            throw new RuntimeException("get org dburl fail, wrong location: " + location);
        }
        // This plain data source is replaced a few lines below by the pooled one, and the queries
        // use the pooled one.
        this.dataSource = new DriverManagerDataSource(dbUrl, user, pwd);

        BasicDataSource dbcpDataSource = new BasicDataSource();
        dbcpDataSource.setDriverClassName("oracle.jdbc.OracleDriver");
        dbcpDataSource.setUsername(user);
        dbcpDataSource.setPassword(pwd);
        dbcpDataSource.setUrl(dbUrl);

        // The pool allows up to 16 open connections and keeps between 4 and 16 idle ones.
        dbcpDataSource.setMaxActive(16);
        dbcpDataSource.setMaxIdle(16);
        dbcpDataSource.setMinIdle(4);

        this.dataSource = dbcpDataSource;
    }

    /**
     * Returns the org's domains whose status is 0 and whose domain_id equals ref_id. An org with
     * no such rows gives an empty list, never null.
     */
    public List<String> getEffectiveDomain(Long org_id) throws SQLException {
        Connection conn = null;
        List<String> result = new ArrayList<String>();
        try {
            conn = this.dataSource.getConnection();

            String querySql = "select domain from t_domain where org_id=? and status=0 and domain_id=ref_id";
            PreparedStatement ps = conn.prepareStatement(querySql);
            ps.setLong(1, org_id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String domain = rs.getString("domain");
                result.add(domain);
            }
            rs.close();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the domain has no row. When several rows match, only the first one the
     * database returns is used.
     */
    public Long getOrg_id(String domain) throws SQLException {
        Connection conn = null;
        Long result = null;
        try {
            conn = this.dataSource.getConnection();

            String querySql = "select org_id from t_domain where domain=?";
            PreparedStatement ps = conn.prepareStatement(querySql);
            ps.setString(1, domain);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getLong("org_id");
            }
            rs.close();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Manual check that connects to the hz database and prints the effective domains of one org.
     */
    public static void main(String[] args) throws Exception {
        OrgDBUtil instance2 = OrgDBUtil.getInstance();
        instance2.init("hz");

        List<String> result = instance2.getEffectiveDomain(3998365L);
        System.out.println(result);
    }

}
