package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GosomoSysMailMigrateUtilsTest {
    private static final String[] DOMAINS = {"dom.com", "other.cn", "skip.net"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        for (String d : DOMAINS) {
            Files.deleteIfExists(index(d));
        }
    }

    private static Path index(String domain) {
        return Paths.get("mail.index." + domain);
    }

    private Path mail(String rel) throws Exception {
        Path p = tmp.getRoot().toPath().resolve("store").resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.write(p, "Subject: x\r\n\r\nx".getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes a find listing of the store (sorted, as find lists one account's lines together) and runs main. */
    private void run(String... domains) throws Exception {
        Path find = tmp.getRoot().toPath().resolve("find.txt");
        try (Stream<Path> walk = Files.walk(tmp.getRoot().toPath().resolve("store"))) {
            List<String> lines = walk.map(Path::toString).sorted().collect(Collectors.toList());
            Files.write(find, lines, StandardCharsets.UTF_8);
        }
        String[] args = new String[domains.length + 1];
        args[0] = find.toString();
        System.arraycopy(domains, 0, args, 1, domains.length);
        GosomoSysMailMigrateUtils.main(args);
    }

    private static Set<String> rows(String domain) throws Exception {
        String text = new String(Files.readAllBytes(index(domain)), StandardCharsets.UTF_8);
        return new HashSet<>(Arrays.asList(text.isEmpty() ? new String[0] : text.split("\r\n")));
    }

    private static String row(String acc, int fid, String name, Path eml, int draft) {
        return acc + "\t0\t" + fid + "\t" + name + "\t" + eml + "\t-1\t3\t1\t0\t0\t" + draft + "\t0";
    }

    private static Set<String> set(String... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }

    @Test
    public void indexesMaildirAccountsFromFindListing() throws Exception {
        Path read = mail("dom.com/a/alice/cur/1.host:2,S");
        mail("dom.com/a/alice/cur/2.host:2,S"); // same mail as new/2.host: written once, from new/
        Path unread = mail("dom.com/a/alice/new/2.host");
        Path sent = mail("dom.com/a/alice/.Sent/cur/3.host:2,S");
        Path sentNew = mail("dom.com/a/alice/.Sent/new/6.host");
        Path month = mail("dom.com/a/alice/.201507/cur/4.host:2,S");
        mail("dom.com/a/alice/.Other/cur/5.host:2,S"); // not a system or year-month folder
        mail("dom.com/a/alice/maildirsize");
        run("dom.com");
        assertEquals(set(row("alice", 1, "NULL", read, 0), row("alice", 1, "NULL", unread, 0),
                row("alice", 3, "NULL", sent, 0), row("alice", 3, "NULL", sentNew, 0),
                row("alice", 120, "201507", month, 0)), rows("dom.com"));
    }

    @Test
    public void folderIdsAndDomainRules() throws Exception {
        Path draft = mail("dom.com/b/bob/.Draft/cur/7.host:2,S");
        Path trash = mail("other.cn/c/carl/.Trash/cur/8.host:2,S");
        Path spam = mail("other.cn/c/carl/.Spam/cur/9.host:2,S");
        mail("skip.net/d/dave/cur/10.host:2,S"); // domain not given
        run("dom.com", "other.cn");
        assertEquals(set(row("bob", 2, "NULL", draft, 1)), rows("dom.com"));
        assertEquals(set(row("carl", 4, "NULL", trash, 0), row("carl", 5, "NULL", spam, 0)), rows("other.cn"));
        assertFalse(Files.exists(index("skip.net")));
    }

    @Test
    public void onlyTheLinesOfTheLastAccountsOwnFolderAreSkipped() throws Exception {
        // accounts named as the end of the last one, as its first-letter folder, as a folder above the domain
        String[] accounts = {"a/a", "a/ann", "a/anna", "b/bob", "j/jimbob", "m/mail", "n/nina"};
        Set<String> expected = new HashSet<>();
        List<String> listing = new ArrayList<>();
        for (int i = 0; i < accounts.length; i++) {
            Path eml = mail("mail/dom.com/" + accounts[i] + "/cur/" + i + ".host:2,S");
            expected.add(row(accounts[i].substring(2), 1, "NULL", eml, 0));
            listing.add(eml.toString()); // a listing of files only (find -type f)
        }
        Path find = Files.write(tmp.getRoot().toPath().resolve("find.txt"), listing, StandardCharsets.UTF_8);
        GosomoSysMailMigrateUtils.main(new String[] {find.toString(), "dom.com"});
        assertEquals(expected, rows("dom.com"));
    }
}
