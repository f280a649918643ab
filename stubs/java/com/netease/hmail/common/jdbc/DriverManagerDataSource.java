/*
 * Stand-in for the target mail server's JDBC library (it cannot be had here): a data source for
 * one URL and user, handing on to commons-dbcp.
 */
package com.netease.hmail.common.jdbc;

import org.apache.commons.dbcp.BasicDataSource;

public class DriverManagerDataSource extends BasicDataSource {
    public DriverManagerDataSource(String url, String user, String password) {
        setUrl(url);
        setUsername(user);
        setPassword(password);
    }
}
