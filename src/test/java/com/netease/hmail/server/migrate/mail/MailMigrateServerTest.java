package com.netease.hmail.server.migrate.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.server.migrate.MigrateConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailMigrateServerTest {
    private static final String DATE = "Wed, 1 Jan 2020 12:00:00 +0000";
    private static final long DATE_MS = 1577880000000L;
    private static final String[] RESULT_LOGS = {"SUCCESS", "SKIP", "ERROR"};

    @Rule
    public TargetStoreRule store = new TargetStoreRule("alice@example.com", "bob@example.com");

    /** A message with a subject, a Date header (null: none) and an attachment (null: none). */
    public static File eml(File dir, String name, String subject, String date, String attachment) throws Exception {
        String m = "From: carol@example.org\r\nTo: alice@example.com\r\nSubject: " + subject + "\r\n"
                + (date == null ? "" : "Date: " + date + "\r\n");
        m += attachment == null ? "\r\nhello\r\n" : "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n"
                + "\r\n--b\r\nContent-Type: text/plain\r\n\r\nhello\r\n--b\r\nContent-Type: text/plain\r\n"
                + "Content-Disposition: attachment; filename=\"" + attachment + "\"\r\n\r\ndata\r\n--b--\r\n";
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), m.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** An index line: the columns joined by tabs. */
    public static String row(Object... columns) {
        StringBuilder sb = new StringBuilder();
        for (Object c : columns) {
            sb.append(sb.length() == 0 ? "" : "\t").append(c);
        }
        return sb.toString();
    }

    /**
     * A config in conf/mailmigrate.xml's form, read and initialised: domain example.com, an index folder
     * holding the lines, and the given settings placed first, so they win over the defaults after them
     * (parse-eml-path false, folder-encoded and file-path-encoded true).
     */
    public static MigrateConfig config(TemporaryFolder tmp, String settings, String... lines) throws Exception {
        File dir = tmp.newFolder();
        File index = new File(dir, "index");
        index.mkdir();
        Files.write(new File(index, "x.index").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        File xml = new File(dir, "mailmigrate.xml");
        Files.write(xml.toPath(), ("<mailmigrate>" + settings + "<migrate-domain-name>example.com</migrate-domain-name>"
                + "<migrate-index-dir>" + index + "</migrate-index-dir><parse-eml-path>false</parse-eml-path>"
                + "<folder-encoded>true</folder-encoded><file-path-encoded>true</file-path-encoded></mailmigrate>")
                .getBytes(StandardCharsets.UTF_8));
        MigrateConfig config = new MigrateConfig(xml.getPath());
        config.init();
        return config;
    }

    /**
     * Loads the index lines as MailMigrateServer does (a task per index file, configured from the config);
     * returns what the tasks wrote to the SUCCESS, SKIP and ERROR loggers, in conf/log4j.properties' layout.
     */
    public static String load(TemporaryFolder tmp, String settings, String... lines) throws Exception {
        MigrateConfig config = config(tmp, settings, lines);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%d{MM-dd HH:mm} %m%n"), log);
        for (String name : RESULT_LOGS) {
            Logger.getLogger("com.netease.hmail.server.imigrate." + name).addAppender(appender);
        }
        try {
            for (File file : new File(config.getIndexPath()).listFiles()) {
                loadFile(config, file);
            }
        } finally {
            for (String name : RESULT_LOGS) {
                Logger.getLogger("com.netease.hmail.server.imigrate." + name).removeAppender(appender);
            }
        }
        return log.toString();
    }

    /** Loads one index file with a task set up from the config as MailMigrateServer sets each one up. */
    public static void loadFile(MigrateConfig config, File file) throws Exception {
        MailMigrateTask task = new MailMigrateTask(file.getAbsolutePath());
        task.setMigrateDomainName(config.getMigrateDomainName());
        task.setFolderMapping(config.getFidMapping());
        task.setEmlPrefix(config.getEmlPath());
        task.setMigrateToFolderName(config.getMigrateToFolderName());
        task.setFilePathEncoded(config.isFilePathEncoded());
        task.setFolderEncoded(config.isFolderEncoded());
        task.setParseEmlPath(config.isParseEmlPath());
        assertNotNull(task.call());
    }

    /** Loads one mail a folder id (folder name NULL) into the account; returns the job's log. */
    public static String loadMails(TargetStoreRule store, String account, int... folderIds) throws Exception {
        File dir = store.newFolder();
        List<String> lines = new ArrayList<String>();
        for (int fid : folderIds) {
            File m = eml(dir, "m" + lines.size() + ".eml", "Mail " + lines.size(), DATE, null);
            lines.add(row(account, 0, fid, "NULL", m, 0, 3, 0, 0, 0, 0, 0));
        }
        return load(store, "", lines.toArray(new String[0]));
    }

    private static JSONObject pick(JSONObject meta, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            if (meta.containsKey(k)) {
                o.put(k, meta.get(k));
            }
        }
        return o;
    }

    private List<Integer> folderIds(String address) throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        for (JSONObject m : store.mails(address)) {
            ids.add(m.getInteger("folderId"));
        }
        return ids;
    }

    private Map<Integer, Folder> folders(String address) throws Exception {
        return ServiceFactory.getMailboxService().getAllFolder(
                ServiceFactory.getAccountService().getAccount(address).getMainAccountId());
    }

    @Test
    public void storesMailsInTheirFoldersWithFlagsDatesSizeAndAttachments() throws Exception {
        File dir = store.newFolder("mails");
        File m1 = eml(dir, "m1.eml", "Report", DATE, "a.txt");
        File m2 = eml(dir, "m2.eml", "Plan", "Thu, 2 Jan 2020 08:00:00 +0000", null);
        long size = m1.length();

        load(store, "<folders><folder id=\"3\" migrate=\"7\" name=\"Sent\"/></folders>",
                row("alice@old.example", 0, 7, "NULL", m1, 1500000000000L, 1, 1, 0, 1, 0, 1, "UID-1"),
                row("alice", 0, 120, "%E9%A1%B9%E7%9B%AE", m2, 0, 3, 0, 1, 0, 1, 0));

        List<JSONObject> mails = store.mails("alice@example.com");
        String[] keys = {"folderId", "priority", "read", "forwarded", "replied", "draft", "pop3Read", "arrivalTime",
            "sendDate", "uniqueId", "subject", "attachments"};
        assertEquals(JSON.parseObject("{folderId:3,priority:1,read:true,forwarded:false,replied:true,draft:false,"
                + "pop3Read:true,arrivalTime:1500000000000,sendDate:1577880000000,uniqueId:'UID-1',subject:'Report',"
                + "attachments:['a.txt']}"), pick(mails.get(0), keys));
        assertEquals(size, mails.get(0).getLongValue("size"));
        assertEquals(JSON.parseObject("{folderId:100,priority:3,read:false,forwarded:true,replied:false,draft:true,"
                + "pop3Read:false,arrivalTime:1577952000000,sendDate:1577952000000,subject:'Plan',attachments:[]}"),
                pick(mails.get(1), keys));
        assertEquals("项目", folders("alice@example.com").get(100).getName());
        assertEquals(2, mails.size());
        assertFalse(m1.exists() || m2.exists());
    }

    /** folders.folder maps the index's id (migrate) to the target's (id); names win over ids. */
    @Test
    public void foldersAreMappedMatchedByNameOrCreated() throws Exception {
        File dir = store.newFolder("mails");
        File[] m = new File[6];
        for (int i = 0; i < m.length; i++) {
            m[i] = eml(dir, "m" + i, "S" + i, DATE, null);
        }
        String log = load(store, "<folders><folder id=\"2\" migrate=\"3\" name=\"Drafts\"/>"
                + "<folder id=\"3\" migrate=\"2\" name=\"Sent\"/></folders>",
                row("alice", 0, 3, "NULL", m[0], 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 1, "null", m[1], 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 120, "sent", m[2], 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 120, "Projects", m[3], 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 121, "PROJECTS", m[4], 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 77, "NULL", m[5], 0, 3, 0, 0, 0, 0, 0));

        assertEquals(Arrays.asList(2, 1, 3, 100, 100), folderIds("alice@example.com"));
        assertEquals(6, folders("alice@example.com").size());
        assertTrue(log, log.contains("[NO_SYSFOLDER] alice\t0\t77\t"));
        assertTrue(m[5].exists());
    }

    /** Columns split on any white space; a 13th column is the original uid; time 0 or -1 takes the send date. */
    @Test
    public void indexColumnRules() throws Exception {
        File dir = store.newFolder("mails");
        File m1 = eml(dir, "m1", "A", DATE, null);
        File m2 = eml(dir, "m2", "B", DATE, null);
        File m3 = eml(dir, "m3", "C", DATE, null);

        load(store, "", "alice  0\t4 NULL \t" + m1 + "   1400000000000 3 1 0 0 0 0\tOLD-7",
                row("alice", 0, 1, "NULL", m2, 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 1, "NULL", m3, -1, 3, 0, 0, 0, 0, 0));

        List<JSONObject> mails = store.mails("alice@example.com");
        String[] keys = {"folderId", "read", "arrivalTime", "uniqueId"};
        assertEquals(JSON.parseObject("{folderId:4,read:true,arrivalTime:1400000000000,uniqueId:'OLD-7'}"),
                pick(mails.get(0), keys));
        assertEquals(JSON.parseObject("{folderId:1,read:false,arrivalTime:" + DATE_MS + "}"), pick(mails.get(1), keys));
        assertEquals(DATE_MS, mails.get(2).getLongValue("arrivalTime"));
    }

    @Test
    public void encodedPathsAndFolderNames() throws Exception {
        File dir = store.newFolder("mails");
        File spaced = eml(dir, "my mail.eml", "A", DATE, null);
        File eyou = eml(new File(dir, "97"), "3912715", "B", DATE, null);
        File literal = eml(dir, "a%20b", "C", DATE, null);

        load(store, "", row("alice", 0, 120, "My%20Box", dir + "/my%20mail.eml", 0, 3, 0, 0, 0, 0, 0));
        load(store, "<migrate-eml-dir>" + dir + "</migrate-eml-dir><parse-eml-path>true</parse-eml-path>"
                + "<folder-encoded>false</folder-encoded>",
                row("alice", 0, 120, "A%20B", "011006-./97/3912715_1587_303", 0, 3, 0, 0, 0, 0, 0));
        load(store, "<file-path-encoded>false</file-path-encoded>",
                row("alice", 0, 120, "my+box", literal, 0, 3, 0, 0, 0, 0, 0));

        assertEquals(Arrays.asList(100, 101, 100), folderIds("alice@example.com"));
        Map<Integer, Folder> folders = folders("alice@example.com");
        assertEquals(Arrays.asList("My Box", "A%20B"), Arrays.asList(folders.get(100).getName(), folders.get(101).getName()));
        assertFalse(spaced.exists() || eyou.exists() || literal.exists());
    }

    @Test
    public void skippedAndFailedLinesStoreNothing() throws Exception {
        File dir = store.newFolder("mails");
        File m1 = eml(dir, "m1", "A", DATE, null);
        File m2 = eml(dir, "m2", "B", DATE, null);

        String log = load(store, "", row("nobody", 0, 1, "NULL", m1, 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 1, "NULL", dir + "/missing", 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, "x", "NULL", m1, 0, 3, 0, 0, 0, 0, 0),
                row("alice", 0, 1, "NULL"),
                row("alice", 0, 1, "NULL", m2, 0, 3, 1, "bad"));

        assertTrue(log, log.contains(" [NOT-ACCOUNT] nobody\t") && log.contains(" [FILE-NOT-EXIST] alice\t")
                && log.contains(" alice\t0\tx\tNULL\t") && log.contains(" alice\t0\t1\tNULL\n"));
        assertTrue(m1.exists());
        // A line cut short after the path is still stored, with what its columns gave.
        List<JSONObject> mails = store.mails("alice@example.com");
        assertEquals(1, mails.size());
        assertEquals(JSON.parseObject("{folderId:1,priority:3,read:true,forwarded:false,arrivalTime:" + DATE_MS + "}"),
                pick(mails.get(0), "folderId", "priority", "read", "forwarded", "arrivalTime"));
    }
}
