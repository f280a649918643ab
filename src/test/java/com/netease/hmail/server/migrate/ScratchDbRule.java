package com.netease.hmail.server.migrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a scratch database on the local MariaDB made from conf/sql/<schema>.sql, dropped
 * after the test, and a temporary working folder whose conf/db.conf is the project's with its
 * databases (url, maildb.name) turned to the scratch one; main classes run in their own JVM there.
 */
public class ScratchDbRule extends TemporaryFolder {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private final String schema;
    private final String name;

    public ScratchDbRule(String schema) {
        this.schema = schema;
        this.name = "scratch_" + schema + "_" + System.nanoTime();
    }

    private Connection connect(String db) throws SQLException {
        return DriverManager.getConnection(SERVER + db + "?characterEncoding=utf8&useSSL=false&allowMultiQueries=true",
                "root", "");
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
        }
        try (Connection c = connect(name); Statement s = c.createStatement()) {
            s.execute(new String(Files.readAllBytes(Paths.get("conf/sql/" + schema + ".sql")), StandardCharsets.UTF_8));
        }
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream("conf/db.conf")) {
            conf.load(in);
        }
        conf.setProperty("url", SERVER + name + "?characterEncoding=utf8&useSSL=false");
        conf.setProperty("maildb.name", name);
        File dir = newFolder("conf");
        try (OutputStream out = new FileOutputStream(new File(dir, "db.conf"))) {
            conf.store(out, null);
        }
    }

    @Override
    protected void after() {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + name);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        super.after();
    }

    /** The scratch database's name. */
    public String name() {
        return name;
    }

    /** Adds the rows to the table of the scratch database. */
    public void insert(String table, Object[]... rows) throws SQLException {
        try (Connection c = connect(name)) {
            insert(c, table, rows);
        }
    }

    /** Adds the rows to the table, each value a parameter. */
    public static void insert(Connection c, String table, Object[]... rows) throws SQLException {
        for (Object[] row : rows) {
            String marks = String.join(",", Collections.nCopies(row.length, "?"));
            try (PreparedStatement ps = c.prepareStatement("insert into " + table + " values (" + marks + ")")) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    /** Runs main of the class in a new JVM in the working folder; returns its output. */
    public String run(Class<?> main, String... args) throws Exception {
        return TargetStoreRule.runMainIn(getRoot(), Collections.<String>emptyList(), main, args);
    }

    /** The file the program wrote in the working folder, as text. */
    public String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(getRoot(), file).toPath()), StandardCharsets.UTF_8);
    }
}
