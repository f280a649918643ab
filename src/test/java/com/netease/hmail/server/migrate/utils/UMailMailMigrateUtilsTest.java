package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class UMailMailMigrateUtilsTest {
    private static final String P = "/mnt/fs/1/203.0.113.10/customer.example/";

    private final Path list = Paths.get("customer.example.msg.list");
    private final Path index = Paths.get("mail.index");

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

    private static String row(String account, int fid, String name, String path, int draft) {
        return account + "\t0\t" + fid + "\t" + name + "\t" + path + "\t-1\t3\t1\t0\t0\t" + draft + "\t0";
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
}
