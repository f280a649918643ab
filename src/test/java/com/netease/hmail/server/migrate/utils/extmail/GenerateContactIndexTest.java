package com.netease.hmail.server.migrate.utils.extmail;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class GenerateContactIndexTest {
    private final Path site = Paths.get("/home/hmail/campus/mailsite");
    private final Path abook = Paths.get("/data/5/203.0.113.10/mailsite.example/alice/Maildir/abook.cf");

    @After
    public void cleanUp() throws Exception {
        Files.deleteIfExists(site.resolve("account.csv"));
        Files.deleteIfExists(site.resolve("contacts.index"));
        Files.deleteIfExists(abook);
        deleteEmptyUp(site);
        deleteEmptyUp(abook.getParent());
    }

    private static void deleteEmptyUp(Path dir) {
        try {
            for (; dir.getParent() != null; dir = dir.getParent()) {
                Files.delete(dir);
            }
        } catch (Exception notEmpty) {
            // stop at the first folder still in use
        }
    }

    @Test
    public void mainWritesOneJsonLinePerContactOfListedAccounts() throws Exception {
        // the writer opens contacts.index when the class loads, so its folder must exist first
        Files.createDirectories(site);
        Files.createDirectories(abook.getParent());
        Files.write(site.resolve("account.csv"), Arrays.asList("1,alice,Alice", "2,bob,Bob", "broken"));
        Files.write(abook, Arrays.asList("\"Name\",\"Email\",\"Company\",\"Mobile\"",
                "\"Ann\",\"ann@example.com\",\"ACME\",\"13800000000\"", "\"short\",\"line\""));

        GenerateContactIndex.main(new String[0]);

        List<String> lines = Files.readAllLines(site.resolve("contacts.index"));
        assertEquals(1, lines.size());
        assertEquals(JSON.parseObject("{\"account\":\"alice\",\"contactName\":\"Ann\",\"contactID\":0,"
                + "\"contactElement\":{\"tm\":\"13800000000\",\"ci\":\"ACME\",\"ei\":\"ann@example.com\"}}"),
                JSON.parseObject(lines.get(0)));
    }
}
