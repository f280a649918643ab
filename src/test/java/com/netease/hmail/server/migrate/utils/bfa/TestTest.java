package com.netease.hmail.server.migrate.utils.bfa;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;

public class TestTest {
    /** The tool's hard-coded folder, relative to the working directory on this system. */
    private static final Path DIR = Paths.get("C:/Users/devuser/Desktop/bfa").toAbsolutePath();
    private Path created;

    @After
    public void tearDown() throws Exception {
        if (created != null && Files.exists(created)) {
            try (Stream<Path> s = Files.walk(created)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @org.junit.Test
    public void splitsMailRowsByDomainAndMapsAccounts() throws Exception {
        for (created = DIR; Files.notExists(created.getParent()); created = created.getParent()) {
        }
        Files.createDirectories(DIR);
        write("account.csv", "x,T1,alice,bob", "y,,carl", "z,T2,alice");
        write("contacts.index.teacher", "{\"account\":\"alice\",\"contactName\":\"A\"}", "{\"account\":\"nobody\"}");
        write("eyou.mail.csv", "0,1,NULL,/p/1.eml,1434,3,1,0,0,0,0,x,alice@t.sc.example",
                "0,2,NULL,/p/2.eml,1435,3,0,0,0,0,1,x,carl@t.sc.example",
                "0,120,Work,/p/3.eml,1436,3,1,0,0,0,0,x,s1@s.sc.example",
                "0,1,NULL,/p/4.eml,1437,3,1,0,0,0,0,bob@t.sc.example");

        Test.main(new String[0]);

        assertEquals(Arrays.asList("T1\t0\t1\tNULL\t/p/1.eml\t1434000\t3\t1\t0\t0\t0\t0"), read("index.mail.teacher"));
        assertEquals(Arrays.asList("s1\t0\t120\tWork\t/p/3.eml\t1436000\t3\t1\t0\t0\t0\t0"), read("index.mail.stu"));
        List<String> contacts = read("index.contact.teacher.replace");
        assertEquals(1, contacts.size());
        assertEquals(JSON.parseObject("{account:'T1',contactName:'A',contactID:0}"), JSON.parseObject(contacts.get(0)));
    }

    private static void write(String name, String... lines) throws Exception {
        Files.write(DIR.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private static List<String> read(String name) throws Exception {
        return Files.readAllLines(DIR.resolve(name), StandardCharsets.UTF_8);
    }
}
