package com.netease.hmail.server.migrate.utils.iplanet;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailIndexGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String mail(String account, int fid, String folder, String path, long time) throws Exception {
        return IndexRows.mail(tmp.getRoot().toPath(), true, account, fid, folder, "p/q/" + account + "/" + path, time);
    }

    @Test
    public void mainIndexesEveryFolderOfEachAccount() throws Exception {
        HashSet<String> expected = new HashSet<String>(Arrays.asList(
                mail("alice", 1, "NULL", "00/1.msg", 1000L),
                mail("alice", 3, "NULL", "=Sent/00/2.msg", 2000L),
                mail("alice", 101, "会议通知", "=&TxqLrpAad%aU-/01/3.msg", 3000L),
                mail("alice", 101, "Work", "=Work/00/7.msg", 7000L),
                mail("alice", 101, "NESTFOLDER_Sub", "=Work/=Sub/00/6.msg", 6000L),
                // bob's only folder is the first (and only) one listDirs returns
                mail("bob", 2, "NULL", "=Drafts/00/4.msg", 4000L)));
        mail("alice", 3, "NULL", "=Sent/00/5.msg", 5000L); // listed in store.exp
        Files.write(tmp.getRoot().toPath().resolve("p/q/alice/=Sent/store.exp"),
                new byte[] {9, 9, 9, 9, 9, 9, 9, 9, 0, 0, 0, 0, 5, 0, 0, 0});
        mail("alice", 101, "x", "=&V4NXPnux-/00/8.msg", 8000L);
        mail("alice", 101, "x", "=function/00/9.msg", 9000L);
        mail("alice", 101, "x", "=Sent/notanumber/10.msg", 9000L);
        MailIndexGenerator.main(new String[] {tmp.getRoot().getPath(), "-1", "-1"});
        assertEquals(expected, IndexRows.readAndDelete("mail.index"));
    }
}
