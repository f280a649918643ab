package com.netease.hmail.server.migrate.utils.xpost;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class GenerateIndexTest {
    private static final Path SCHOOL = Paths.get("/home/hmail/campus/school");
    private static final Path BASE = Paths.get("/data/2/203.0.113.10/0");
    private static final String[] FILES = {"id_name.txt", "teacher.csv", "student.csv", "maildir.txt", "contacts.txt"};
    @Rule
    public TargetStoreRule target = new TargetStoreRule("bob@example.com");

    @Before
    public void setUp() throws Exception {
        Files.createDirectories(SCHOOL);
        write("id_name.txt", "1001 alice", "1002 bob");
        write("teacher.csv", "alice,Alice,t", "carol,Carol,t", "short,line");
        write("student.csv", "bob,Bob,s");
        write("maildir.txt", "./xposttest/1/2/3/1001", "./xposttest/1/2/3/1002", "./xposttest/1/2/3/abc", "/too/short");
    }

    @After
    public void cleanUp() throws Exception {
        for (String mode : new String[] {"teacher", "student"}) {
            for (String kind : new String[] {"contact", "mail", "net"}) {
                Files.deleteIfExists(SCHOOL.resolve("index." + kind + "." + mode));
            }
        }
        for (String f : FILES) {
            Files.deleteIfExists(SCHOOL.resolve(f));
        }
        if (Files.exists(BASE.resolve("xposttest"))) {
            try (Stream<Path> s = Files.walk(BASE.resolve("xposttest"))) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
        deleteEmptyUp(SCHOOL);
        deleteEmptyUp(BASE);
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

    private static void write(String name, String... lines) throws Exception {
        Files.write(SCHOOL.resolve(name), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** Makes a file under the user's base folder (maildir/... or files/...). */
    private static File file(String uid, String rel) throws Exception {
        Path p = BASE.resolve("xposttest/1/2/3/" + uid + "/" + rel);
        Files.createDirectories(p.getParent());
        return Files.createFile(p).toFile();
    }

    private static String mailRow(String account, int fid, String name, File f) throws Exception {
        return account + "\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\t" + URLEncoder.encode(f.getAbsolutePath(), "UTF-8")
                + "\t" + f.lastModified() + "\t3\t1\t0\t0\t" + (fid == 2 ? 1 : 0) + "\t0";
    }

    private static String netRow(String account, File f, String folder) throws Exception {
        return account + "\t" + f.getName() + "\t" + URLEncoder.encode(f.getAbsolutePath(), "UTF-8") + "\t"
                + URLEncoder.encode(folder, "UTF-8") + "\t" + f.lastModified() + "\t" + f.lastModified() + "\t";
    }

    private static Set<String> lines(String name) throws Exception {
        return new HashSet<String>(Files.readAllLines(SCHOOL.resolve(name), StandardCharsets.UTF_8));
    }

    private static Set<Object> contacts(String name) throws Exception {
        Set<Object> set = new HashSet<Object>();
        for (String line : Files.readAllLines(SCHOOL.resolve(name), StandardCharsets.UTF_8)) {
            set.add(JSON.parseObject(line));
        }
        return set;
    }

    private static Set<Object> json(String... objects) {
        Set<Object> set = new HashSet<Object>();
        for (String o : objects) {
            set.add(JSON.parseObject(o));
        }
        return set;
    }

    private static <T> Set<T> set(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    @Test
    public void teacherModeWithoutArgument() throws Exception {
        write("contacts.txt", "alice|ann@example.com|default|Ann|ACME|\\N|\\N|\\N|m|1", "bob|bo@example.com|default|Bo|\\N|\\N|\\N|\\N|m|1");
        File inbox = file("1001", "maildir/cur/1.host");
        File net = file("1001", "files/a.txt");
        file("1002", "maildir/new/2.host");

        GenerateIndex.main(new String[0]);

        assertEquals(json("{\"account\":\"alice\",\"contactName\":\"Ann\",\"contactID\":0,"
                + "\"contactElement\":{\"ei\":\"ann@example.com\",\"ci\":\"ACME\"}}"), contacts("index.contact.teacher"));
        assertEquals(set(mailRow("alice", 1, "NULL", inbox)), lines("index.mail.teacher"));
        assertEquals(set(netRow("alice", net, "/")), lines("index.net.teacher"));
    }

    @Test
    public void studentModeWithArgument() throws Exception {
        write("contacts.txt", "alice|ann@example.com|default|Ann|ACME|\\N|\\N|\\N|m|1", "bob|bo@example.com|friends|Bo|\\N|139|\\N|42|m|1");
        file("1001", "maildir/cur/1.host");
        File work = file("1002", "maildir/.My Work/new/2.host");
        File net = file("1002", "files/docs/b.txt");

        GenerateIndex.main(new String[] {"student"});

        assertEquals(json("{\"account\":\"bob\",\"contactName\":\"Bo\",\"contactID\":0,\"contactGroups\":[\"friends\"],"
                + "\"contactElement\":{\"ei\":\"bo@example.com\",\"tm\":\"139\",\"iq\":\"42\"}}"), contacts("index.contact.student"));
        assertEquals(set(mailRow("bob", 101, "My Work", work)), lines("index.mail.student"));
        assertEquals(set(netRow("bob", net, "/docs/")), lines("index.net.student"));
        // the row of the folder with white space in its name loads
        String expected = "My Work null " + work.lastModified() + " read";
        MailIndexRoundTripTest.load(target, SCHOOL + "/index.mail.student", "");
        assertEquals(Arrays.asList(expected), MailIndexRoundTripTest.stored(target, "bob@example.com"));
    }

    @Test
    public void folderContactAndNetDiskRules() throws Exception {
        write("contacts.txt", "alice|a1@example.com;|default|A1|\\N|\\N|\\N|\\N|m|1", "alice|a2@example.com|all|A2|\\N|\\N|\\N|\\N|m|1",
                "alice|a3@example.com|\\N|A3|\\N|\\N|\\N|\\N|m|1", "alice|a4@example.com| |A4|\\N|\\N|\\N|\\N|m|1",
                "alice|a5@example.com|default|A5|\\N|\\N|\\N|\\N|m|", "carol|c@example.com|default|C|\\N|\\N|\\N|\\N|m|1");
        List<String> fids = Arrays.asList(".draft", ".sent", ".dustbin", ".spam");
        Set<String> rows = new HashSet<String>();
        for (int i = 0; i < fids.size(); i++) {
            rows.add(mailRow("alice", i + 2, "NULL", file("1001", "maildir/" + fids.get(i) + "/cur/" + i + ".host")));
        }
        rows.add(mailRow("alice", 1, "NULL", file("1001", "maildir/new/9.host")));
        file("1001", "maildir/cur/md.cache");
        file("1001", "maildir/.papers/cur/p.host");
        file("1001", "maildir/.info/cur/i.host");
        file("1001", "maildir/tmp/t.host");
        file("1001", "files/.hidden/h.txt");
        file("1001", "files/.h.txt");

        GenerateIndex.main(new String[0]);

        assertEquals(json("{\"account\":\"alice\",\"contactName\":\"A1\",\"contactID\":0,\"contactElement\":{\"ei\":\"a1@example.com\"}}",
                "{\"account\":\"alice\",\"contactName\":\"A5\",\"contactID\":0,\"contactElement\":{\"ei\":\"a5@example.com\"}}"),
                contacts("index.contact.teacher"));
        assertEquals(rows, lines("index.mail.teacher"));
        assertEquals(set(), lines("index.net.teacher"));
    }
}
