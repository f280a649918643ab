package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FyiNetFileMigrateUtilsTest {
    private static final String ACCOUNT = "u1@customer.example"; // the tool's fixed domain
    private static final Path INDEX = Paths.get("netfile.index");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path acc;

    /** Account root (path segment 9) with one file, and one file in its sub-folder docs. */
    @Before
    public void setUp() throws Exception {
        Path parent = tmp.getRoot().toPath();
        while (parent.getNameCount() < 8) {
            parent = parent.resolve("d" + parent.getNameCount());
        }
        acc = parent.resolve(ACCOUNT);
        Files.createDirectories(acc.resolve("docs"));
        Files.write(acc.resolve("nud_index"), nud("报告.doc", "nud.000000001"));
        Files.write(acc.resolve("docs/nud_index"), nud("a.txt", "nud.000000002"));
        Files.deleteIfExists(INDEX);
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(INDEX);
    }

    @Test
    public void indexesEveryFolderOfTheAccount() throws Exception {
        FyiNetFileMigrateUtils.main(new String[] {findList(acc + "/nud_index"), "0"});
        assertEquals(new TreeSet<String>(Arrays.asList(row("报告.doc", "", "nud.000000001"),
                row("a.txt", "docs/", "nud.000000002"))), new TreeSet<String>(Files.readAllLines(INDEX)));
    }

    @Test
    public void deltaKeepsListedFilesAndWrongArgumentsWriteNothing() throws Exception {
        FyiNetFileMigrateUtils.main(new String[] {findList(acc + "/docs/nud_index")});
        assertFalse(Files.exists(INDEX));
        FyiNetFileMigrateUtils.main(new String[] {findList(acc + "/" + ACCOUNT + ".nud.000000001"), "1"});
        assertEquals(Arrays.asList(row("报告.doc", "", "nud.000000001")), Files.readAllLines(INDEX));
    }

    /** One 512-byte nud_index record: GBK name at 0, 13-byte file id at 216. */
    private static byte[] nud(String name, String fileId) throws Exception {
        byte[] b = new byte[512];
        byte[] n = name.getBytes("GBK");
        System.arraycopy(n, 0, b, 0, n.length);
        System.arraycopy(fileId.getBytes(StandardCharsets.US_ASCII), 0, b, 216, 13);
        return b;
    }

    /** The given line, plus lines of another domain and without an account, which are skipped. */
    private String findList(String line) throws Exception {
        Path other = acc.resolveSibling("u2@other.example");
        Files.createDirectories(other);
        Files.write(other.resolve("nud_index"), nud("x.txt", "nud.000000009"));
        return Files.write(tmp.getRoot().toPath().resolve("find.list"),
                Arrays.asList(line, other + "/nud_index", "/short/nud_index")).toString();
    }

    private String row(String name, String folder, String fileId) throws Exception {
        String dir = folder.isEmpty() ? acc.toString() : acc + "/" + folder.substring(0, folder.length() - 1);
        return "u1\t" + URLEncoder.encode(name, "UTF-8") + "\t" + URLEncoder.encode(dir + "/" + ACCOUNT + "." + fileId, "UTF-8")
                + "\t" + URLEncoder.encode("/" + folder, "UTF-8") + "\t";
    }
}
