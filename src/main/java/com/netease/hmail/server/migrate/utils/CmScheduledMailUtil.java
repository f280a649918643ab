/*
 * Holds one shared instance with a pooled DataSource to the MySQL database. init must run before
 * getAllScheduled, because dataSource starts as null. getAllScheduled returns, for one sender
 * address, each scheduled mail's mid mapped to its send date from cm_timedsend. main wires the
 * connection settings from SysConfig, with defaults, and prints the map for an address given as
 * the first argument.
 */
package com.netease.hmail.server.migrate.utils;

import com.netease.hmail.common.jdbc.DriverManagerDataSource;
import com.netease.hmail.server.migrate.SysConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class CmScheduledMailUtil {
    private static final CmScheduledMailUtil instance = new CmScheduledMailUtil();
    
    private DataSource dataSource = null;
    
    private CmScheduledMailUtil(){}
    
    public static CmScheduledMailUtil getInstance() {
        return instance;
    }
    
    /**
     * The pool settings allow up to 16 active connections and keep between 4 and 16 idle. The
     * BasicDataSource is what the instance ends up using.
     */
    public void init(String dbUrl, String user, String pwd) throws ClassNotFoundException {
        dataSource = new DriverManagerDataSource(dbUrl,user,pwd);
        final BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName("com.mysql.jdbc.Driver");
        ds.setUsername(user);
        ds.setPassword(pwd);
        ds.setUrl(dbUrl);
        ds.setMaxActive(16);
        ds.setMaxIdle(16);
        ds.setMinIdle(4);
        dataSource = ds;
    }
    
    /**
     * Each call borrows a connection and returns it in the finally block. If two rows share a mid,
     * the later row overwrites the earlier one in the map. If the sender has no rows, the result
     * is an empty map.
     */
    public Map<String, Date> getAllScheduled(String primaryEmail) throws SQLException {
        Connection conn = null;
        Map<String, Date> result = new HashMap<String, Date>();
        try {
            conn = dataSource.getConnection();
            PreparedStatement ps = conn.prepareStatement("select mid, senddate from cm_timedsend where sender=?");
            ps.setString(1, primaryEmail);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                String mid = rs.getString("mid");
                Timestamp time = rs.getTimestamp("senddate");
                // Converts the JDBC Timestamp to a plain Date through its millisecond value.
                result.put(mid, new Date(time.getTime()));
            }
            rs.close();
        }
        finally {
            if(conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException e) {
                    // A failure while closing is printed and ignored, so the collected result is
                    // still returned.
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    /**
     * SysConfig.init() must run before the getSetting calls. Without an argument, the lookup falls
     * back to a fixed test address.
     */
    public static void main(String args[]) throws Exception {
        CmScheduledMailUtil instance = CmScheduledMailUtil.getInstance();
        SysConfig.init();
        instance.init(SysConfig.getSetting(SysConfig.COREMAIL_DB_URL, "jdbc:mysql://db.example/cm30?Unicode=true"),
                SysConfig.getSetting(SysConfig.COREMAIL_DB_USER, "root"),
                SysConfig.getSetting(SysConfig.COREMAIL_DB_PASSWORD, "<password>"));
        Map<String, Date> result = instance.getAllScheduled(args.length > 0 ? args[0] : "tester@mail.example");
        System.out.println(result);
    }
}
