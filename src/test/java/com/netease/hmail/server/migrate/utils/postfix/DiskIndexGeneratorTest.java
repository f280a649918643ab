package com.netease.hmail.server.migrate.utils.postfix;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/** The tool reads <account>/data under the fixed roots /export/mailbox/{Staff,Teacher,Dept,Student}/<first>. */
public class DiskIndexGeneratorTest {
    private final Path root = Paths.get("/export/mailbox/Teacher/h1test");
    private final Path made = IndexRows.firstMissing(root);

    /** Makes bob's net-disk file and returns its row: name, path, folder ("/x/"), create and modify time. */
    private String file(String folder, String name, long time) throws Exception {
        Path p = root.resolve("bob/data" + folder + name);
        Files.createDirectories(p.getParent());
        Files.write(p, new byte[] {1});
        Files.setLastModifiedTime(p, FileTime.fromMillis(time));
        return "bob\t" + URLEncoder.encode(name, "UTF-8") + "\t" + URLEncoder.encode(p.toString(), "UTF-8") + "\t"
                + URLEncoder.encode(folder, "UTF-8") + "\t" + time + "\t" + time + "\t";
    }

    @After
    public void cleanUp() throws Exception {
        IndexRows.deleteTree(made);
        Files.deleteIfExists(Paths.get("accountDir.info"));
    }

    @Test
    public void mainIndexesNetDiskFilesWithTheirFolder() throws Exception {
        Files.deleteIfExists(Paths.get("accountDir.info"));
        HashSet<String> expected = new HashSet<String>(Arrays.asList(file("/", "a.txt", 1000L),
                file("/docs/", "b c.txt", 2000L), file("/docs/my sub/", "报告.doc", 3000L)));
        Files.createDirectories(root.resolve("carol/data/empty"));
        DiskIndexGenerator.main(new String[0]);
        assertEquals(expected, IndexRows.readAndDelete("disk.index"));
    }
}
