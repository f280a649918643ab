package com.netease.hmail.server.migrate.utils.eqmail;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailIndexGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String mail(String account, int fid, String folder, String path, long time) throws Exception {
        return IndexRows.mail(tmp.getRoot().toPath(), true, account, fid, folder, path, time);
    }

    @Test
    public void mainIndexesMaildirAccounts() throws Exception {
        HashSet<String> expected = new HashSet<String>(Arrays.asList(
                mail("alice", 1, "NULL", "a/alice/Maildir/cur/1:2,S", 1000L),
                mail("alice", 1, "NULL", "a/alice/Maildir/new/2", 2000L),
                mail("alice", 2, "NULL", "a/alice/Maildir/.Drafts/cur/3", 3000L),
                mail("alice", 3, "NULL", "a/alice/Maildir/.Sent/new/4", 4000L),
                mail("alice", 101, "日本語", "a/alice/Maildir/.&ZeVnLIqe-/cur/5", 5000L),
                mail("bob", 4, "NULL", "bob/Maildir/.Trash/cur/6", 6000L)));
        mail("alice", 5, "NULL", "a/alice/Maildir/.Spam/cur/7", 7000L);
        mail("alice", 1, "NULL", "a/alice/Maildir/tmp/8", 8000L);
        mail("bob", 1, "NULL", "bob/Maildir/.EQTemp/cur/9", 9000L);
        MailIndexGenerator.main(new String[] {tmp.getRoot().getPath(), "-1", "-1"});
        assertEquals(expected, IndexRows.readAndDelete("mail.index"));
    }
}
