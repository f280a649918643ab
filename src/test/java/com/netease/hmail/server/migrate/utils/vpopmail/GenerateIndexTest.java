package com.netease.hmail.server.migrate.utils.vpopmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** Runs the tool where its main looks: userdir in the working directory, the hard-coded roots. */
public class GenerateIndexTest {
    private static final String ROOT = "/home/vpopmail/domains/school-mail.example/";
    private static final String MD = ROOT + "alice/Maildir/";
    private final Deque<Path> made = new ArrayDeque<Path>();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    /** Writes a file (creating missing folders) dated t ms; everything made is removed after. */
    private String put(String path, String text, long t) throws IOException {
        Path p = Paths.get(path).toAbsolutePath();
        dirs(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(p, FileTime.fromMillis(t));
        made.push(p);
        return p.toString();
    }

    private void dirs(Path d) throws IOException {
        if (d != null && !Files.exists(d)) {
            dirs(d.getParent());
            made.push(Files.createDirectory(d));
        }
    }

    private String track(String path) {
        made.push(Paths.get(path).toAbsolutePath());
        return path;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private Set<String> rows(String path) throws IOException {
        Path p = Paths.get(path);
        return new HashSet<String>(Arrays.asList(new String(Files.readAllBytes(p), StandardCharsets.UTF_8).split("\r\n")));
    }

    @After
    public void clean() throws Exception {
        while (!made.isEmpty()) {
            try {
                Files.deleteIfExists(made.pop());
            } catch (IOException keptBecauseNotEmpty) {
            }
        }
        Field f = GenerateIndex.class.getDeclaredField("generateNetfile");
        f.setAccessible(true);
        f.set(null, false);
    }

    @Test
    public void mailModeIndexesCurNewSystemAndDecodedCustomFolders() throws Exception {
        put("userdir", "./alice/Maildir\n", 0);
        String m1 = put(MD + "cur/m1", "a", 1000), m2 = put(MD + "new/m2", "b", 2000);
        String d1 = put(MD + ".Draft/cur/d1", "c", 3000), t1 = put(MD + ".Trash/new/t1", "d", 4000);
        String c1 = put(MD + ".My &ZeVnLIqe-/cur/c1", "e", 5000);
        put(MD + ".EQTemp/cur/x", "skipped", 1);
        put(MD + "tmp/cur/x", "skipped", 1);
        String out = track("mail.index");
        GenerateIndex.main(new String[0]);
        assertEquals(new HashSet<String>(Arrays.asList(
                "alice\t0\t1\tNULL\t" + enc(m1) + "\t1000\t3\t1\t0\t0\t0\t0",
                "alice\t0\t1\tNULL\t" + enc(m2) + "\t2000\t3\t0\t0\t0\t0\t0",
                "alice\t0\t2\tNULL\t" + enc(d1) + "\t3000\t3\t1\t0\t0\t1\t0",
                "alice\t0\t4\tNULL\t" + enc(t1) + "\t4000\t3\t0\t0\t0\t0\t0",
                "alice\t0\t101\t" + enc("My\u65e5\u672c\u8a9e") + "\t" + enc(c1) + "\t5000\t3\t1\t0\t0\t0\t0")), rows(out));
        // the rows load, the one of the folder with white space in its path too
        MailIndexRoundTripTest.load(target, out, "");
        assertEquals(Arrays.asList("Drafts null 3000 read draft", "Inbox null 1000 read", "Inbox null 2000",
                "My\u65e5\u672c\u8a9e null 5000 read", "Trash null 4000"), MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }

    @Test
    public void netDiskModeIndexesTheNetdiskFolderBesideMaildir() throws Exception {
        put("userdir", "./alice/Maildir\n./bob/Maildir\n", 0);
        String a = put(ROOT + "alice/netdisk/a b.txt", "a", 6000), r = put(ROOT + "alice/netdisk/docs/r.pdf", "r", 7000);
        put(ROOT + "alice/netdisk/.eqnfindex", "hidden", 1);
        put(ROOT + "alice/netdisk/x_UNKNOWN_PARAMETER_VALUE", "skipped", 1);
        dirs(Paths.get("/home/hmail/campus/uir"));
        String out = track("/home/hmail/campus/uir/netdisk.index");
        String enc = System.getProperty("file.encoding");
        try {
            System.setProperty("file.encoding", "UTF-8");
            GenerateIndex.main(new String[] {"netdisk"});
            assertFalse("without GBK nothing is written", Files.exists(Paths.get(out)));
            System.setProperty("file.encoding", "GBK");
            GenerateIndex.main(new String[] {"netdisk"});
        } finally {
            System.setProperty("file.encoding", enc);
        }
        // bob has no net-disk folder: he is skipped, not a failure
        assertEquals(new HashSet<String>(Arrays.asList(
                "alice\ta+b.txt\t" + URLEncoder.encode(a, "UTF-8") + "\t%2F\t6000\t6000\t",
                "alice\tr.pdf\t" + URLEncoder.encode(r, "UTF-8") + "\t%2Fdocs%2F\t7000\t7000\t")),
                rows(out));
    }
}
