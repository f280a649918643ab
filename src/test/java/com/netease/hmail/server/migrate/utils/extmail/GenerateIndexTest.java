package com.netease.hmail.server.migrate.utils.extmail;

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

public class GenerateIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    private final Path users = Paths.get("users");
    private final Path index = Paths.get("mail.index");

    @After
    public void cleanUp() throws Exception {
        Files.deleteIfExists(users);
        Files.deleteIfExists(index);
    }

    private String mail(String account, String dir, String name) throws Exception {
        Path p = tmp.getRoot().toPath().resolve(account + "/Maildir/" + dir + "/" + name);
        Files.createDirectories(p.getParent());
        Files.createFile(p);
        return p.toString();
    }

    private static String row(String account, int fid, String name, String path, String ms, int draft) throws Exception {
        return account + "\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\t" + URLEncoder.encode(path, "UTF-8")
                + "\t" + ms + "\t3\t1\t0\t0\t" + draft + "\t0";
    }

    private Set<String> run(String... accounts) throws Exception {
        Files.write(users, Arrays.asList(accounts));
        GenerateIndex.main(new String[] {tmp.getRoot() + "/"});
        return new HashSet<String>(Files.readAllLines(index, StandardCharsets.UTF_8));
    }

    @Test
    public void mainIndexesInboxSystemAndCustomFolders() throws Exception {
        String inbox = mail("alice", "cur", "1700000000.M1.host:2,S");
        String fresh = mail("alice", "new", "1700000100.M2.host");
        String sent = mail("alice", ".Sent/cur", "1700000200.M3.host");
        String draft = mail("alice", ".Drafts/new", "1700000300.M4.host");
        String custom = mail("alice", ".&ZeVnLIqe-/cur", "1700000400.M5.host");

        Set<String> rows = run("alice", "nobody");

        assertEquals(new HashSet<String>(Arrays.asList(
                row("alice", 1, "NULL", inbox, "1700000000000", 0),
                row("alice", 1, "NULL", fresh, "1700000100000", 0),
                row("alice", 3, "NULL", sent, "1700000200000", 0),
                row("alice", 2, "NULL", draft, "1700000300000", 1),
                row("alice", 101, "日本語", custom, "1700000400000", 0))), rows);
    }

    @Test
    public void folderRulesAndTimeFallback() throws Exception {
        String junk = mail("bob", ".Junk/cur", "1700000000.M1.host");
        String nested = mail("bob", ".a&-b.&U,BTFw-/new", "1700000100.M2.host");
        String trash = mail("bob", ".Trash/cur", "x.1700000200.host");
        mail("bob", "courierimapkeywords/cur", "1700000300.M3.host");

        Set<String> rows = run("bob");

        assertEquals(new HashSet<String>(Arrays.asList(
                row("bob", 5, "NULL", junk, "1700000000000", 0),
                row("bob", 101, "a&b.台北", nested, "1700000100000", 0),
                row("bob", 4, "NULL", trash, "1700000200000", 0))), rows);
    }

    /** A folder with white space in its name: the encoded columns keep the row whole. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        Files.write(Paths.get(mail("alice", ".My Work/cur", "1700000000.M1.host")), "Subject: s\r\n\r\nx\r\n".getBytes("UTF-8"));
        run("alice");
        MailIndexRoundTripTest.load(target, "mail.index", "");
        assertEquals(Arrays.asList("My Work s 1700000000000 read"), MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }
}
