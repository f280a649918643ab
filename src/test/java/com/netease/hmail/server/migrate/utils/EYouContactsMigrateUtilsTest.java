package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

public class EYouContactsMigrateUtilsTest {
    private static final Path INDEX = Paths.get("contacts.index.x.cn");
    /** The test mode's hard-coded book, relative to the working directory on this system. */
    private static final Path TEST_BOOK = Paths.get("d:/book.xml");
    private static final String BOOK = "<categories><category name='Friends'>1,,2</category>"
            + "<category name='Work'>2</category></categories><books>"
            + "<book><book_id>1</book_id><real_name>Xu</real_name><nick_name>x</nick_name><email>x@a.cn</email>"
            + "<home_province>Zhejiang</home_province><home_city>Hangzhou</home_city><company_qq>123</company_qq></book>"
            + "<book><book_id>2</book_id><email>y@a.cn</email><company_name>Co</company_name></book></books>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        Files.deleteIfExists(INDEX);
        Files.deleteIfExists(TEST_BOOK);
        Files.deleteIfExists(TEST_BOOK.getParent());
    }

    private static Path book(Path p, String xml) throws Exception {
        Files.createDirectories(p.getParent());
        return Files.write(p, ("<eyou>" + xml.replace('\'', '"') + "</eyou>").getBytes(StandardCharsets.UTF_8));
    }

    public static Set<Object> json(String... objects) {
        Set<Object> set = new HashSet<>();
        for (String o : objects) {
            set.add(JSON.parseObject(o.replace('\'', '"')));
        }
        return set;
    }

    /** JSON lines among the given lines, parsed so that key order does not matter. */
    public static Set<Object> parse(String text) {
        Set<Object> set = new HashSet<>();
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("{")) {
                set.add(JSON.parseObject(line));
            }
        }
        return set;
    }

    private static Set<Object> index() throws Exception {
        return parse(new String(Files.readAllBytes(INDEX), StandardCharsets.UTF_8));
    }

    private static Set<Object> expected(String acc) {
        return json("{'account':'" + acc + "','contactID':1,'contactName':'Xu','contactGroups':['Friends'],"
                + "'contactElement':{'ni':'x','ei':'x@a.cn','ah':' Zhejiang Hangzhou','iq':'123'}}",
                "{'account':'" + acc + "','contactID':2,'contactName':'y','contactGroups':['Friends','Work'],"
                + "'contactElement':{'ei':'y@a.cn','ci':'Co'}}");
    }

    @Test
    public void eYouModeReadsBooksNamedInFindListing() throws Exception {
        Path b = book(tmp.getRoot().toPath().resolve("alice@x.cn/book.xml"), BOOK);
        Path find = tmp.getRoot().toPath().resolve("find.txt");
        Files.write(find, Arrays.asList(b.getParent().toString(), b.toString(), b + ".bak"));
        EYouContactsMigrateUtils.main(new String[] {"eYou", find.toString(), "x.cn"});
        assertEquals(expected("alice"), index());
    }

    @Test
    public void localModeReadsBookFilesNamedAfterAccounts() throws Exception {
        book(tmp.getRoot().toPath().resolve("bob@x.cn"), BOOK);
        EYouContactsMigrateUtils.main(new String[] {"local", tmp.getRoot().getPath(), "x.cn"});
        assertEquals(expected("bob"), index());
    }

    @Test
    public void testModePrintsTheFixedBook() throws Exception {
        book(TEST_BOOK, BOOK);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            EYouContactsMigrateUtils.main(new String[] {"test"});
        } finally {
            System.setOut(out);
        }
        // The account is the name of the book's parent directory, here "d:".
        assertEquals(expected("d:"), parse(buf.toString("UTF-8")));
    }

    @Test
    public void bookRules() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // Name falls back to the nick name, then to the e-mail's local part.
        book(dir.resolve("carol@x.cn"), "<books><book><book_id>5</book_id><nick_name>Nick</nick_name></book>"
                + "<book><book_id>6</book_id><email>z@a.cn</email><home_country>CN</home_country></book></books>");
        // An id in a category is trimmed.
        book(dir.resolve("dan@x.cn"), "<categories><category name='G'>1, 2</category></categories>"
                + "<books><book><book_id>1</book_id><email>w@a.cn</email></book></books>");
        book(dir.resolve("empty@x.cn"), "<books/>");
        book(dir.resolve("readme.txt"), BOOK);
        EYouContactsMigrateUtils.main(new String[] {"local", dir.toString(), "x.cn"});
        assertEquals(json("{'account':'carol','contactID':5,'contactName':'Nick','contactElement':{'ni':'Nick'}}",
                "{'account':'dan','contactID':1,'contactName':'w','contactGroups':['G'],'contactElement':{'ei':'w@a.cn'}}",
                "{'account':'carol','contactID':6,'contactName':'z','contactElement':{'ei':'z@a.cn','ah':'CN'}}"),
                index());
    }
}
