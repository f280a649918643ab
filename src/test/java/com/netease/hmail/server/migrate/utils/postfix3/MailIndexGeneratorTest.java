package com.netease.hmail.server.migrate.utils.postfix3;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailIndexGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String mail(String account, int fid, String folder, String path, long time) throws Exception {
        return IndexRows.mail(tmp.getRoot().toPath(), true, account, fid, folder, account + "/Maildir/" + path, time);
    }

    @Test
    public void mainIndexesMailUpToNow() throws Exception {
        HashSet<String> expected = new HashSet<String>(Arrays.asList(
                mail("alice", 1, "NULL", "cur/1", 1000L),
                mail("alice", 1, "NULL", "new/2", 2000L),
                mail("alice", 2, "NULL", ".WRITEBOX/cur/3", 3000L),
                mail("alice", 3, "NULL", ".SENDBOX/new/4", 4000L),
                mail("bob", 4, "NULL", ".RUBBISH/cur/5", 5000L),
                mail("bob", 101, "中件", ".&ANYA0A-&ALwA,g-/cur/6", 6000L)));
        mail("bob", 1, "NULL", "new/7", 4102444800000L); // after now
        mail("bob", 1, "NULL", "tmp/8", 8000L);
        mail("bob", 101, "Junk", "Junk/cur/9", 9000L);
        mail("bob", 101, "x", ".xxxxxx/cur/10", 9000L);
        MailIndexGenerator.main(new String[] {tmp.getRoot().getPath()});
        List<Path> out = new ArrayList<Path>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("."), "mail.index.0_*")) {
            for (Path p : ds) {
                out.add(p);
            }
        }
        assertEquals(1, out.size());
        assertEquals(expected, IndexRows.readAndDelete(out.get(0).toString()));
    }
}
