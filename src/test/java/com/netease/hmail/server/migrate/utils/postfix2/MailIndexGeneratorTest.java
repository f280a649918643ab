package com.netease.hmail.server.migrate.utils.postfix2;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;
import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailIndexGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    private String mail(String account, int fid, String folder, String path, long time) throws Exception {
        return IndexRows.mail(tmp.getRoot().toPath(), true, account, fid, folder, path, time);
    }

    @Test
    public void mainIndexesCyrusMailboxes() throws Exception {
        HashSet<String> expected = new HashSet<String>(Arrays.asList(
                mail("alice", 1, "NULL", "0/user/alice/./1.", 1000L),
                mail("alice", 3, "NULL", "0/user/alice/Sent/2.", 2000L),
                mail("alice", 2, "NULL", "0/user/alice/Drafts/3.", 3000L),
                mail("alice", 101, "日本語", "0/user/alice/&ZeVnLIqe-/4.", 4000L),
                mail("bob", 4, "NULL", "b/user/bob/Trash/5.", 5000L)));
        mail("alice", 1, "NULL", "0/user/alice/cyrus.index", 6000L);
        mail("alice", 3, "NULL", "0/user/alice/Sent/cyrus.header", 6000L);
        mail("alice", 1, "NULL", "0/user/alice/tmp/6.", 6000L);
        mail("carol", 1, "NULL", "zz/user/carol/7.", 7000L);
        MailIndexGenerator.main(new String[] {tmp.getRoot().getPath()});
        assertEquals(expected, IndexRows.readAndDelete("mail.index"));
    }

    /** A folder with white space in its name: the encoded path keeps the row whole. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        mail("alice", 101, "SentItems", "0/user/alice/Sent Items/1.", 1000L);
        MailIndexGenerator.main(new String[] {tmp.getRoot().getPath()});
        try {
            MailIndexRoundTripTest.load(target, "mail.index", "");
        } finally {
            Files.delete(Paths.get("mail.index"));
        }
        assertEquals(Arrays.asList("SentItems x 1000 read"), MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }
}
