/*
 * Stand-in for the Oracle JDBC driver (it cannot be had here), through which utils.OrgDBUtil opens
 * the org database: accepts jdbc:oracle: URLs and hands every connection on to the local MariaDB,
 * database of system property stub.orgdb (default orgdb), as root with an empty password (the
 * given user and password are not MariaDB's).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties mysql = new Properties();
        mysql.setProperty("user", "root");
        mysql.setProperty("password", "");
        mysql.setProperty("useSSL", "false");
        return new com.mysql.jdbc.Driver().connect(
                "jdbc:mysql://127.0.0.1:3306/" + System.getProperty("stub.orgdb", "orgdb"), mysql);
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
