package com.netease.hmail.server.migrate.utils.postfix;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/** The tool reads the fixed roots /export/mailbox/{Staff,Teacher,Dept,Student}/<first>/<account>. */
public class MailIndexGeneratorTest {
    private final Path root = Paths.get("/export/mailbox/Staff/h1test");
    private final Path made = IndexRows.firstMissing(root);

    private String mail(String account, int fid, String folder, String path, long time) throws Exception {
        return IndexRows.mail(root, true, account, fid, folder, account + "/" + path, time);
    }

    @After
    public void cleanUp() throws Exception {
        IndexRows.deleteTree(made);
        Files.deleteIfExists(Paths.get("accountDir.info"));
    }

    @Test
    public void mainIndexesAccountsUnderMailboxRoots() throws Exception {
        Files.deleteIfExists(Paths.get("accountDir.info"));
        HashSet<String> expected = new HashSet<String>(Arrays.asList(
                mail("alice", 1, "NULL", "cur/1", 1000L),
                mail("alice", 1, "NULL", "new/2", 2000L),
                mail("alice", 3, "NULL", ".Sent Items/cur/3", 3000L),
                mail("alice", 2, "NULL", ".Drafts/new/4", 4000L),
                mail("alice", 101, "中件", ".USER.&ANYA0A-&ALwA,g-/cur/5", 5000L)));
        mail("alice", 5, "NULL", ".Junk/cur/6", 6000L);
        mail("alice", 101, "Other", ".Other/cur/7", 7000L);
        mail("alice", 1, "NULL", "tmp/8", 8000L);
        MailIndexGenerator.main(new String[] {"-1", "-1"});
        assertEquals(expected, IndexRows.readAndDelete("mail.index.0"));
        assertEquals(Arrays.asList(root + "/alice"), Files.readAllLines(Paths.get("accountDir.info")));
    }

    @Test(expected = FileNotFoundException.class)
    public void aTaskThatCannotWriteItsIndexFailsTheRun() throws Exception {
        Files.deleteIfExists(Paths.get("accountDir.info"));
        mail("alice", 1, "NULL", "cur/1", 1000L);
        Path out = Files.createDirectory(Paths.get("mail.index.0"));
        try {
            MailIndexGenerator.main(new String[] {"-1", "-1"});
        } finally {
            Files.delete(out);
        }
    }
}
