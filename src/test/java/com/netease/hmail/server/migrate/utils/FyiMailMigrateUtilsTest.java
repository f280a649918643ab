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
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FyiMailMigrateUtilsTest {
    private static final String DOMAIN = "fyi.example";
    private static final Path INDEX = Paths.get("mail.index." + DOMAIN);
    private static final Path NOT_INDEX = Paths.get("mail.not.index." + DOMAIN);
    private static final String A = "1000000000000000001", B = "1000000000000000002",
            C = "1000000000000000003", D = "1000000000000000004", E = "1000000000000000005";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("u1@example.com");
    private Path acc;

    /** The account directory must be path segment 10 (the leading "/" gives an empty segment 0). */
    @Before
    public void setUp() throws Exception {
        Path parent = tmp.getRoot().toPath();
        while (parent.getNameCount() < 9) {
            parent = parent.resolve("d" + parent.getNameCount());
        }
        acc = parent.resolve("u1@" + DOMAIN);
        Files.createDirectories(acc.resolve("index"));
        Files.write(acc.resolve("index/000000001"), mails(A));
        Files.write(acc.resolve("index/000000002"), mails(E));
        Files.write(acc.resolve("index/000000003"), mails(B));
        byte[] folders = new byte[160];
        folders[12] = 1; // system folder 1, skipped here
        System.arraycopy("inbox".getBytes("GBK"), 0, folders, 16, 5);
        folders[92] = 0x65; // user folder 101
        byte[] name = "工作".getBytes("GBK");
        System.arraycopy(name, 0, folders, 96, name.length);
        Files.write(acc.resolve("index/folders"), folders);
        Files.write(acc.resolve("index/101"), mails(C));
        Files.deleteIfExists(INDEX);
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(INDEX);
        Files.deleteIfExists(NOT_INDEX);
    }

    @Test
    public void writesSystemUserAndUnindexedMails() throws Exception {
        FyiMailMigrateUtils.main(new String[] {findList(A, B, C, D, E), "inbox", "0", DOMAIN});
        assertEquals(new TreeSet<String>(Arrays.asList(row(1, "NULL", A, 0), row(3, "NULL", E, 0),
                row(2, "NULL", B, 1), row(120, "工作", C, 0))), rows(INDEX));
        assertEquals(new TreeSet<String>(Arrays.asList(row(1, "NULL", D, 0))), rows(NOT_INDEX));
    }

    @Test
    public void deltaKeepsOnlyListedMailsAndNamedFolderTakesUnindexed() throws Exception {
        FyiMailMigrateUtils.main(new String[] {findList(A, D), "Archive", "1", DOMAIN});
        assertEquals(new TreeSet<String>(Arrays.asList(row(1, "NULL", A, 0))), rows(INDEX));
        assertEquals(new TreeSet<String>(Arrays.asList(row(120, "Archive", D, 0))), rows(NOT_INDEX));
    }

    /** A folder name with white space (here the one for unindexed mail): the encoded name keeps the row whole. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        Files.createDirectories(acc.resolve("mess"));
        Files.write(acc.resolve("mess/" + D), "Date: Thu, 01 Jan 2015 00:00:00 +0000\r\nSubject: s\r\n\r\nx\r\n".getBytes("UTF-8"));
        FyiMailMigrateUtils.main(new String[] {findList(D), "My Archive", "0", DOMAIN});
        MailIndexRoundTripTest.load(target, NOT_INDEX.toString(), "");
        assertEquals(Arrays.asList("My Archive s 1420070400000 read"), MailIndexRoundTripTest.stored(target, "u1@example.com"));
    }

    /** One 512-byte record per mail id, the id at offset 276. */
    private static byte[] mails(String... ids) {
        byte[] b = new byte[512 * ids.length];
        for (int i = 0; i < ids.length; i++) {
            System.arraycopy(ids[i].getBytes(StandardCharsets.US_ASCII), 0, b, 512 * i + 276, 19);
        }
        return b;
    }

    /** The find list names each mail file, plus a line of another domain and a short one. */
    private String findList(String... ids) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String id : ids) {
            lines.add(acc + "/mess/" + id);
        }
        lines.add(acc.toString().replace("u1@" + DOMAIN, "u2@other.example") + "/mess/" + A);
        lines.add("/short/path");
        return Files.write(tmp.newFile("find.list").toPath(), lines).toString();
    }

    private String row(int fid, String name, String id, int draft) throws Exception {
        return "u1\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\t" + acc + "/mess/" + id + "\t-1\t3\t1\t0\t0\t"
                + draft + "\t0";
    }

    private static TreeSet<String> rows(Path file) throws Exception {
        return new TreeSet<String>(Files.readAllLines(file, StandardCharsets.UTF_8));
    }
}
