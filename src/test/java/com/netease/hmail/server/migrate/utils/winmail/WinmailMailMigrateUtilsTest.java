package com.netease.hmail.server.migrate.utils.winmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

public class WinmailMailMigrateUtilsTest {
    private static final String[] DOMAINS = {"example.com", "other.org", "nowhere.net"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    @After
    public void cleanUp() throws Exception {
        for (String d : DOMAINS) {
            Files.deleteIfExists(index(d));
        }
    }

    private static Path index(String domain) {
        return Paths.get("mail.migrate.index." + domain);
    }

    private Path eml(String rel) throws Exception {
        Path p = tmp.getRoot().toPath().resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.write(p, "Subject: x\r\n\r\nx".getBytes(StandardCharsets.US_ASCII));
    }

    private static Set<String> rows(String domain) throws Exception {
        String text = new String(Files.readAllBytes(index(domain)), StandardCharsets.UTF_8);
        return new HashSet<>(Arrays.asList(text.isEmpty() ? new String[0] : text.split("\r\n")));
    }

    private static String row(String acc, int fid, String name, Path eml, int draft) throws Exception {
        return acc + "\t0\t" + fid + "\t" + name + "\t" + URLEncoder.encode(eml.toString(), "UTF-8") + "\t-1\t3\t1\t0\t0\t"
                + draft + "\t0";
    }

    private static Set<String> set(String... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }

    @Test
    public void indexesEachDomainIntoItsOwnFile() throws Exception {
        Path inbox = eml("alice/INBOX/1.eml");
        Path user = eml("alice/&ZeVnLIqe-/2.eml");
        Path draft = eml("bob@other.org/Draft/3.eml");
        WinmailMailMigrateUtils.main(new String[] {tmp.getRoot().getPath(), "example.com", "other.org"});
        assertEquals(set(row("alice", 1, "NULL", inbox, 0),
                row("alice", 120, "%E6%97%A5%E6%9C%AC%E8%AA%9E", user, 0)), rows("example.com"));
        assertEquals(set(row("bob", 2, "NULL", draft, 1)), rows("other.org"));
    }

    @Test
    public void folderNamesAndSkippedAccounts() throws Exception {
        Path lower = eml("alice/inbox/1.eml");
        Path amp = eml("alice/A&-B/2.eml");
        Path sent = eml("alice/Sent/3.eml");
        eml("carol@nowhere.net/INBOX/4.eml");
        Files.write(tmp.getRoot().toPath().resolve("alice/loose.eml"), new byte[0]);
        WinmailMailMigrateUtils.main(new String[] {tmp.getRoot().getPath(), "example.com"});
        // Only exact system names map to system ids; "&-" decodes to '&'.
        assertEquals(set(row("alice", 120, "inbox", lower, 0), row("alice", 120, "A%26B", amp, 0),
                row("alice", 3, "NULL", sent, 0)), rows("example.com"));
        // A domain not given on the command line gets no file.
        assertFalse(Files.exists(index("nowhere.net")));
    }

    /** A folder with white space in its name: the encoded path keeps the row whole. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        Files.write(eml("alice/My Folder/1.eml"), "Date: Thu, 01 Jan 2015 00:00:00 +0000\r\nSubject: s\r\n\r\nx\r\n".getBytes("UTF-8"));
        WinmailMailMigrateUtils.main(new String[] {tmp.getRoot().getPath(), "example.com"});
        MailIndexRoundTripTest.load(target, index("example.com").toString(), "");
        assertEquals(Arrays.asList("My Folder s 1420070400000 read"), MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }
}
