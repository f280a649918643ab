package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuarkMailMigrateUtilsTest {
    private static final Path INDEX = Paths.get("mail.migrate.index");
    private static final Path USERS = Paths.get("user.name.list");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("u1@example.com");
    private String prefix;

    @Before
    public void setUp() throws Exception {
        prefix = tmp.newFolder("school.example").toString() + "/";
        Files.deleteIfExists(USERS);
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(INDEX);
        Files.deleteIfExists(USERS);
    }

    @Test
    public void indexesSystemAndCustomFolders() throws Exception {
        run(0, Long.MAX_VALUE, "a/b/u1/inbox/1.eml", "a/b/u1/draft/2.eml", "a/b/u1/sent/3.eml", "a/b/u1/trash/4.eml",
                "a/b/u1/%E5%B7%A5%E4%BD%9C/5.eml");
        assertEquals(Arrays.asList(row(1, "NULL", "inbox/1.eml", 0), row(2, "NULL", "draft/2.eml", 1),
                row(3, "NULL", "sent/3.eml", 0), row(4, "NULL", "trash/4.eml", 0),
                row(120, "工作", "%E5%B7%A5%E4%BD%9C/5.eml", 0)), Files.readAllLines(INDEX, StandardCharsets.UTF_8));
    }

    /** GBK-encoded folder names, skipped folders and accounts, and the modification-time window. */
    @Test
    public void decodesGbkNamesAndSkipsFilteredLines() throws Exception {
        Files.createDirectories(Paths.get(prefix, "a/b/u1/inbox"));
        Files.write(Paths.get(prefix, "a/b/u1/inbox/old.eml"), new byte[0]).toFile().setLastModified(1000L);
        run(5000, Long.MAX_VALUE, "a/b/u1/inbox/1.eml", "a/b/u1/%B9%A4%D7%F7/2.eml", "a/b/u1/antispam/3.eml",
                "a/b/u1/DaTa/f.txt", "a/b/u2/custom/4.eml", "u1/inbox/5.eml", "a/b/u1/inbox/old.eml");
        assertEquals(Arrays.asList(row(1, "NULL", "inbox/1.eml", 0), row(120, "工作", "%B9%A4%D7%F7/2.eml", 0)),
                Files.readAllLines(INDEX, StandardCharsets.UTF_8));
    }

    /** A folder name with white space: the encoded name keeps the row whole; the paths are relative to the prefix. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        String[] paths = {"a/b/u1/inbox/0.eml", "a/b/u1/My%20Work/1.eml"};
        for (String p : paths) {
            Files.createDirectories(Paths.get(prefix, p).getParent());
            Files.write(Paths.get(prefix, p), "Date: Thu, 01 Jan 2015 00:00:00 +0000\r\nSubject: s\r\n\r\nx\r\n".getBytes("UTF-8"));
        }
        run(0, Long.MAX_VALUE, paths);
        MailIndexRoundTripTest.load(target, INDEX.toString(), prefix);
        assertEquals(Arrays.asList("Inbox s 1420070400000 read", "My Work s 1420070400000 read"),
                MailIndexRoundTripTest.stored(target, "u1@example.com"));
    }

    /** Lists the files (created with the current time unless they exist) and runs the tool. */
    private void run(long start, long end, String... paths) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String p : paths) {
            Path f = Paths.get(prefix + p);
            Files.createDirectories(f.getParent());
            if (!Files.exists(f)) {
                Files.createFile(f);
            }
            lines.add(prefix + p);
        }
        lines.add("/elsewhere/a/b/u1/inbox/9.eml");
        Path find = Files.write(tmp.getRoot().toPath().resolve("find.list"), lines);
        new QuarkMailMigrateUtils().generateQuarkMailMigrateIndex(
                new String[] {find.toString(), prefix, String.valueOf(start), String.valueOf(end)});
    }

    private static String row(int fid, String name, String path, int draft) throws Exception {
        return "u1\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\ta/b/u1/" + path + "\t-1\t3\t1\t0\t0\t" + draft + "\t0";
    }
}
