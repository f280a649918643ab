package com.netease.hmail.server.migrate.utils.ireadmail;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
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

public class GenerateIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Path find = Paths.get("find.file");
    private final Path index = Paths.get("mail.index");

    @After
    public void cleanUp() throws Exception {
        Files.deleteIfExists(find);
        Files.deleteIfExists(index);
    }

    /** Makes a mail under dom/alice-1/Maildir with the given modification time. */
    private File mail(String dir, String name, long time) throws Exception {
        Path p = tmp.getRoot().toPath().resolve("dom/alice-1/Maildir/" + dir + "/" + name);
        Files.createDirectories(p.getParent());
        File f = Files.createFile(p).toFile();
        f.setLastModified(time);
        return f;
    }

    private static String row(int fid, String name, File f, int read, int draft) throws Exception {
        return "alice\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\t"
                + URLEncoder.encode(f.getAbsolutePath(), "UTF-8") + "\t" + f.lastModified() + "\t3\t" + read + "\t0\t0\t" + draft + "\t0";
    }

    private Set<String> run(long start, long end) throws Exception {
        Files.write(find, Arrays.asList("dom/alice-1/Maildir"));
        GenerateIndex.main(new String[] {tmp.getRoot() + "/", "" + start, "" + end});
        return new HashSet<String>(Files.readAllLines(index, StandardCharsets.UTF_8));
    }

    @Test
    public void mainIndexesFoldersOfEachFoundMaildir() throws Exception {
        File seen = mail("cur", "1.host:2,S", 1000000L);
        File unseen = mail("new", "2.host", 2000000L);
        File sent = mail(".Sent Messages/cur", "3.host", 3000000L);
        File draft = mail(".Drafts/new", "4.host", 4000000L);
        File custom = mail(".My Work/cur", "5.host", 5000000L);

        assertEquals(new HashSet<String>(Arrays.asList(
                row(1, "NULL", seen, 1, 0),
                row(1, "NULL", unseen, 0, 0),
                row(3, "NULL", sent, 1, 0),
                row(2, "NULL", draft, 0, 1),
                row(101, "MyWork", custom, 1, 0))), run(0L, 9000000L));
    }

    @Test
    public void timeWindowFolderMappingAndDecoding() throws Exception {
        File first = mail(".&V4NXPpCuTvY-/cur", "1.host", 1000000L);
        File decoded = mail(".&ZeVnLIqe-/new", "2.host", 2000000L);
        mail("cur", "3.host", 3000000L);
        mail("cur", "0.host", 999000L);
        mail("tmp", "4.host", 2000000L);
        mail("courierimapkeywords/cur", "5.host", 2000000L);

        assertEquals(new HashSet<String>(Arrays.asList(
                row(5, "NULL", first, 1, 0),
                row(101, "日本語", decoded, 0, 0))), run(1000000L, 3000000L));
    }
}
