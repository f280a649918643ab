package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuarkNetfileMigrateUtilsTest {
    private static final Path INDEX = Paths.get("netfile.migrate.index");
    private static final Path USERS = Paths.get("user.name.list");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(INDEX);
        Files.deleteIfExists(USERS);
    }

    @Test
    public void indexesFilesUnderDataFolders() throws Exception {
        String prefix = tmp.newFolder("school.example").toString();
        Path f1 = file(prefix + "/a/b/u1/DaTa/%B1%A8%B8%E6.txt"); // GBK-encoded "报告.txt"
        Path f2 = file(prefix + "/a/b/u1/DaTa/x/y/f.txt");
        Files.deleteIfExists(USERS);
        Path find = Files.write(tmp.getRoot().toPath().resolve("find.list"), Arrays.asList(prefix + "/a/b/u1/inbox/1.eml",
                f1.toString(), f2.toString(), prefix + "/a/b/u1/DaTa/missing.txt", prefix + "/a/b/u1/xDaTa/h.txt"));

        QuarkNetfileMigrateUtils.main(new String[] {find.toString()});
        assertFalse(Files.exists(INDEX));
        QuarkNetfileMigrateUtils.main(new String[] {find.toString(), prefix});
        assertEquals(Arrays.asList(row("报告.txt", f1, "/"), row("f.txt", f2, "/x/y/")),
                Files.readAllLines(INDEX, StandardCharsets.UTF_8));
    }

    private static Path file(String path) throws Exception {
        Path p = Paths.get(path);
        Files.createDirectories(p.getParent());
        return Files.write(p, new byte[] {1});
    }

    private static String row(String name, Path file, String folder) throws Exception {
        return "u1\t" + URLEncoder.encode(name, "UTF-8") + "\t" + URLEncoder.encode(file.toString(), "UTF-8") + "\t"
                + URLEncoder.encode(folder, "UTF-8") + "\t";
    }
}
