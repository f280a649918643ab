package com.netease.hmail.server.migrate.utils.umail;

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
    public void mainIndexesAccountsInTimeRange() throws Exception {
        HashSet<String> expected = new HashSet<String>(Arrays.asList(
                mail("alice", 1, "NULL", "a/alice/cur/1", 1000L),
                mail("alice", 3, "NULL", "a/alice/.Sent Messages/cur/2", 2000L),
                mail("alice", 3, "NULL", "a/alice/.&XfJT0ZAB-/new/3", 3000L),
                mail("alice", 101, "Work", "a/alice/.INBOX.Work/cur/4", 4000L),
                mail("bob", 4, "NULL", "bob/.Deleted Messages/cur/5", 5000L),
                mail("bob", 2, "NULL", "bob/.Drafts/new/6", 1500L)));
        mail("bob", 1, "NULL", "bob/new/7", 9000L); // at the end of the range
        mail("bob", 5, "NULL", "bob/.Spam/cur/8", 2000L);
        mail("bob", 1, "NULL", "bob/tmp/9", 2000L);
        mail("bob", 1, "NULL", "bob/other/cur/10", 2000L);
        MailIndexGenerator.main(new String[] {tmp.getRoot().getPath(), "1000", "9000"});
        assertEquals(expected, IndexRows.readAndDelete("mail.index.1000_9000"));
    }
}
