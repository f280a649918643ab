package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EYouNetFileMigrateUtilsTest {
    /** main's hard-coded folder, relative to the working directory on this system. */
    private static final Path DIR = Paths.get("C:/Users/migrator/Desktop/doc/sample/3");

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        for (String f : new String[] {"storage_index.txt.2", "folder.txt.2", "netfile.index"}) {
            Files.deleteIfExists(DIR.resolve(f));
        }
        for (Path p = DIR; p != null; p = p.getParent()) {
            Files.deleteIfExists(p);
        }
    }

    private static Set<String> run(String folders, String csv) throws Exception {
        Files.createDirectories(DIR);
        Files.write(DIR.resolve("folder.txt.2"), folders.getBytes(StandardCharsets.UTF_8));
        Files.write(DIR.resolve("storage_index.txt.2"), csv.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        EYouNetFileMigrateUtils.main(new String[0]);
        String text = new String(Files.readAllBytes(DIR.resolve("netfile.index")), StandardCharsets.UTF_8);
        return new HashSet<>(Arrays.asList(text.isEmpty() ? new String[0] : text.split("\r\n")));
    }

    private static Set<String> set(String... rows) {
        return new HashSet<>(Arrays.asList(rows));
    }

    @Test
    public void writesOneRowPerNetFile() throws Exception {
        assertEquals(set("alice\ta+b.txt\t12345\t%2F\t2015-01-01 10:00:00\t2015-01-02 11:00:00\t",
                "alice\tw.doc\t678\t%2FDocs%2FWork%2F\tc2\tm2\t"),
                run("alice 0 10 Docs\nalice 10 11 Work\n",
                        "'alice','a b.txt','0','','xx-12345_1','2015-01-01 10:00:00','2015-01-02 11:00:00'\n"
                        + "'alice','w.doc','11','Work','yy-678_2','c2','m2'\n"));
    }

    @Test
    public void folderAndLineRules() throws Exception {
        // Folder 21 is listed before its parent 20 and is lost, so its file goes to the root; folder ids are per account.
        assertEquals(set("bob\tr.txt\t1\t%2F\tc\tm\t", "bob\tlost.txt\t2\t%2F\tc\tm\t", "bob\tother.txt\t3\t%2F\tc\tm\t"),
                run("bob 20 21 Child\nbob 0 20 Top\nalice 0 30 Mine\nshort line\n",
                        "'bob','r.txt','null','','a-1_x','c','m'\n"
                        + "'bob','lost.txt','21','Child','a-2_x','c','m'\n"
                        + "'bob','other.txt','30','Mine','a-3_x','c','m'\n"
                        + "'bob','nodash.txt','0','','a4_x','c','m'\n"
                        + "'bob','six.txt','0','','a-5_x','c'\n"));
    }

    @Test
    public void generateIndexWritesTheIndexBesideTheCsvFile() throws Exception {
        Path dir = tmp.getRoot().toPath();
        Files.write(dir.resolve("folders"), "carol 0 5 Top\n".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("files.csv"), "\"carol\",\"t.txt\",\"5\",\"Top\",\"a-9_x\",\"c\",\"m\"\n".getBytes(StandardCharsets.UTF_8));
        new EYouNetFileMigrateUtils().generateIndex(new String[] {dir + "/files.csv", "", dir + "/folders"});
        assertEquals(Arrays.asList("carol\tt.txt\t9\t%2FTop%2F\tc\tm\t"), Files.readAllLines(dir.resolve("netfile.index")));
    }
}
