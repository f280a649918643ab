package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EYouMailMigrateUtilsTest {
    private static final Path INDEX = Paths.get("mail.migrate.index");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    @After
    public void cleanUp() throws Exception {
        Files.deleteIfExists(INDEX);
    }

    private Path account(String name) {
        return tmp.getRoot().toPath().resolve(name);
    }

    /** Writes <account>/Index/<folder>/.index: one 256-byte record per mail id, id at byte 224. */
    private void dotIndex(String acc, String folder, int extraBytes, String... ids) throws Exception {
        byte[] data = new byte[ids.length * 256 + extraBytes];
        for (int i = 0; i < ids.length; i++) {
            byte[] id = ids[i].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(id, 0, data, i * 256 + 224, id.length);
        }
        Path p = account(acc).resolve("Index").resolve(folder).resolve(".index");
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    private Set<String> run(String... listing) throws Exception {
        Path find = tmp.getRoot().toPath().resolve("find.txt");
        Files.write(find, Arrays.asList(listing), StandardCharsets.UTF_8);
        EYouMailMigrateUtils.main(new String[] {find.toString()});
        String text = new String(Files.readAllBytes(INDEX), StandardCharsets.UTF_8);
        return new HashSet<>(Arrays.asList(text.isEmpty() ? new String[0] : text.split("\r\n")));
    }

    private String row(String acc, int fid, String name, String mailId, int draft) throws Exception {
        return acc.split("@")[0] + "\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\t" + account(acc) + "/Mail/" + mailId
                + "\t-1\t3\t1\t0\t0\t" + draft + "\t0";
    }

    private static Set<String> set(String... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }

    @Test
    public void indexesMailIdsOfEachFolder() throws Exception {
        dotIndex("alice@x.cn", "Inbox", 0, "100000000000001", "100000000000002");
        dotIndex("alice@x.cn", "Work", 0, "100000000000003");
        assertEquals(set(row("alice@x.cn", 1, "NULL", "100000000000001", 0),
                row("alice@x.cn", 1, "NULL", "100000000000002", 0),
                row("alice@x.cn", 120, "Work", "100000000000003", 0)),
                run(account("alice@x.cn") + "/Mail", account("alice@x.cn") + "/Mail/100000000000001"));
    }

    @Test
    public void folderAndSkipRules() throws Exception {
        dotIndex("bob@x.cn", "Junk", 0, "200000000000001");
        dotIndex("bob@x.cn", "Draft", 100, "200000000000002"); // trailing partial record ignored
        dotIndex("bob@x.cn", "Sent", 0, "200000000000003");
        dotIndex("bob@x.cn", "Spam", 0, "200000000000004");
        dotIndex("bob@x.cn", "lost+found", 0, "200000000000005");
        dotIndex("carol@y.com", "Inbox", 0, "300000000000001"); // line does not end in cn/Mail
        Files.createDirectories(account("dave@x.cn").resolve("Mail")); // no Index directory
        assertEquals(set(row("bob@x.cn", 4, "NULL", "200000000000001", 0),
                row("bob@x.cn", 2, "NULL", "200000000000002", 1),
                row("bob@x.cn", 3, "NULL", "200000000000003", 0)),
                run(account("bob@x.cn") + "/Mail", account("carol@y.com") + "/Mail", account("dave@x.cn") + "/Mail",
                        "", tmp.getRoot() + "/no-account.cn/Mail"));
    }

    /** A folder with white space in its name: the encoded name keeps the row whole. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        dotIndex("alice@x.cn", "My Work", 0, "100000000000001");
        Files.createDirectories(account("alice@x.cn").resolve("Mail"));
        Files.write(account("alice@x.cn").resolve("Mail/100000000000001"),
                "Date: Thu, 01 Jan 2015 00:00:00 +0000\r\nSubject: s\r\n\r\nx\r\n".getBytes("UTF-8"));
        run(account("alice@x.cn") + "/Mail");
        MailIndexRoundTripTest.load(target, INDEX.toString(), "");
        assertEquals(Arrays.asList("My Work s 1420070400000 read"), MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }
}
