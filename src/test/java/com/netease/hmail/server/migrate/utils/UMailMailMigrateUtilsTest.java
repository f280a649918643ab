package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class UMailMailMigrateUtilsTest {
    private static final String P = "/mnt/fs/1/203.0.113.10/customer.example/";

    private final Path list = Paths.get("customer.example.msg.list");
    private final Path index = Paths.get("mail.index");
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    @After
    public void cleanUp() throws Exception {
        Files.deleteIfExists(list);
        Files.deleteIfExists(index);
    }

    private List<String> run(String... paths) throws Exception {
        Files.deleteIfExists(index);
        Files.write(list, Arrays.asList(paths), StandardCharsets.UTF_8);
        UMailMailMigrateUtils.main(new String[0]);
        return Files.readAllLines(index, StandardCharsets.UTF_8);
    }

    private static String row(String account, int fid, String name, String path, int draft) throws Exception {
        return account + "\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\t" + URLEncoder.encode(path, "UTF-8")
                + "\t-1\t3\t1\t0\t0\t" + draft + "\t0";
    }

    @Test
    public void mainIndexesListedMessagePaths() throws Exception {
        assertEquals(Arrays.asList(
                row("alice", 1, "null", P + "alice/md1.msg", 0),
                row("alice", 3, "null", P + "alice/Sent Items.IMAP/md2.msg", 0),
                row("bob", 120, "Work.IMAP", P + "bob/Work.IMAP/md3.msg", 0)),
                run(P + "alice/md1.msg", P + "alice/Sent Items.IMAP/md2.msg", P + "bob/Work.IMAP/md3.msg"));
    }

    @Test
    public void folderMappingAndSkippedLines() throws Exception {
        assertEquals(Arrays.asList(
                row("alice", 2, "null", P + "alice/Drafts.IMAP/md1.msg", 1),
                row("alice", 4, "null", P + "alice/Deleted Items.IMAP/md2.msg", 0),
                row("alice", 121, "征文", P + "alice/&X4Flhw-.IMAP/md3.msg", 0),
                row("alice", 122, "影视作业", P + "alice/&X3GJxk9cTho-.IMAP/md4.msg", 0)),
                run(P + "alice/Drafts.IMAP/md1.msg", "/mnt/other/alice/md9.msg", P + "alice/Deleted Items.IMAP/md2.msg",
                        P + "alice/md9.eml", P + "alice/&X4Flhw-.IMAP/md3.msg", P + "alice/mdx.msg", P + "alice/&X3GJxk9cTho-.IMAP/md4.msg"));
    }

    /** Folders with white space in their names: the encoded columns keep the rows whole. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        String p = target.newFolder("customer.example") + "/";
        List<String> paths = Arrays.asList(p + "alice/Sent Items.IMAP/md1.msg", p + "alice/My Work.IMAP/md2.msg");
        for (String m : paths) {
            Files.createDirectories(Paths.get(m).getParent());
            Files.write(Paths.get(m), "Date: Thu, 01 Jan 2015 00:00:00 +0000\r\nSubject: s\r\n\r\nx\r\n".getBytes("UTF-8"));
        }
        Files.write(list, paths, StandardCharsets.UTF_8);
        UMailMailMigrateUtils tool = new UMailMailMigrateUtils();
        Field prefix = UMailMailMigrateUtils.class.getDeclaredField("prefix");
        prefix.setAccessible(true);
        prefix.set(tool, p);
        tool.generate(new String[0]);
        MailIndexRoundTripTest.load(target, index.toString(), "");
        assertEquals(Arrays.asList("My Work.IMAP s 1420070400000 read", "Sent s 1420070400000 read"),
                MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }
}
