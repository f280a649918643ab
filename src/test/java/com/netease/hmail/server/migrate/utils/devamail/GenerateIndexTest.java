package com.netease.hmail.server.migrate.utils.devamail;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** Runs the tool where its main looks: the user list and outputs under /home/hmail, stores under /data/1. */
public class GenerateIndexTest {
    private static final String HOME = "/home/hmail/campus/school/";
    private static final String STORE = "/data/1/203.0.113.132/";
    private static final String DOM = STORE + "eqmailstore/domains/campus.example/";
    private final Deque<Path> made = new ArrayDeque<Path>();
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    /** Writes a GBK file (creating missing folders) dated t ms; everything made is removed after. */
    private String put(String path, String text, long t) throws IOException {
        Path p = Paths.get(path);
        dirs(p.getParent());
        Files.write(p, text.getBytes(Charset.forName("GBK")));
        Files.setLastModifiedTime(p, FileTime.fromMillis(t));
        made.push(p);
        return path;
    }

    private void dirs(Path d) throws IOException {
        if (d != null && !Files.exists(d)) {
            dirs(d.getParent());
            made.push(Files.createDirectory(d));
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Makes the user list, runs main, and returns the lines of the named output. */
    private List<String> run(String output, String... args) throws Exception {
        put(HOME + "parsed.user.20150612", "alice@abc.cn, Maildir, netdisk/alice\nbob@abc.cn,Maildir,netdisk/bob\n"
                + "carol@abc.cn,Maildir,netdisk/carol\ndave@abc.cn,Maildir,netdisk/dave\nbad line\n", 0);
        made.push(Paths.get(HOME + "mail.index"));
        made.push(Paths.get(HOME + "contact.index"));
        made.push(Paths.get(HOME + "netdisk.index"));
        GenerateIndex.main(args);
        return Arrays.asList(new String(Files.readAllBytes(Paths.get(HOME + output)), StandardCharsets.UTF_8).split("\r\n"));
    }

    @After
    public void clean() throws Exception {
        while (!made.isEmpty()) {
            try {
                Files.deleteIfExists(made.pop());
            } catch (IOException keptBecauseNotEmpty) {
            }
        }
        Field f = GenerateIndex.class.getDeclaredField("generateNetfile");
        f.setAccessible(true);
        f.set(null, false);
    }

    @Test
    public void mailModeIndexesCurOfEachFolderInTheFirstMailboxRootFound() throws Exception {
        String md = DOM + "alice/Maildir/";
        String m1 = put(md + "cur/m1", "a", 1000), d1 = put(md + ".Drafts/cur/d1", "b", 2000);
        String s1 = put(md + ".Sent/cur/s1", "c", 3000), c1 = put(md + ".My &U,BTFw-/cur/c1", "d", 4000);
        String b1 = put(DOM + "1/bob/Maildir/cur/b1", "e", 5000), c2 = put(DOM + "0/carol/Maildir/cur/c2", "f", 6000);
        put(md + "new/n1", "only cur is read", 1);
        put(md + ".Sent/new/n2", "only cur is read", 1);
        put(md + ".EQBackup/cur/x", "excluded", 1);
        // dave has no mailbox root and is skipped, like the line without three fields
        assertEquals(new HashSet<String>(Arrays.asList(
                "alice\t0\t1\tNULL\t" + enc(m1) + "\t1000\t3\t1\t0\t0\t0\t0",
                "alice\t0\t2\tNULL\t" + enc(d1) + "\t2000\t3\t1\t0\t0\t1\t0",
                "alice\t0\t3\tNULL\t" + enc(s1) + "\t3000\t3\t1\t0\t0\t0\t0",
                "alice\t0\t101\t" + enc("My \u53f0\u5317") + "\t" + enc(c1) + "\t4000\t3\t1\t0\t0\t0\t0",
                "bob\t0\t1\tNULL\t" + enc(b1) + "\t5000\t3\t1\t0\t0\t0\t0",
                "carol\t0\t1\tNULL\t" + enc(c2) + "\t6000\t3\t1\t0\t0\t0\t0")),
                new HashSet<String>(run("mail.index")));
        // the rows load, the one of the folder with white space in its name too
        MailIndexRoundTripTest.load(target, HOME + "mail.index", "");
        assertEquals(Arrays.asList("Drafts null 2000 read draft", "Inbox null 1000 read", "My \u53f0\u5317 null 4000 read",
                "Sent null 3000 read"), MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }

    @Test
    public void contactsAreReadAsGbkWithTheirGroupsFromGroupbook() throws Exception {
        String md = DOM + "alice/Maildir/";
        put(md + "contactorbook", "\"1\",\"Tom\",\"x\",\"tom@a.cn\",\"Corp\",\"y\",\"010-1\",\"020-2\",\"fax\",\"139\",\"addr\","
                + "\"100000\",\"00\",\"z\",\"w\",\"home\",\"tg\",\"ah\",\"v\"\n\"3\",\"too short\"\n"
                + "\"2\",\"\u5f20\u4e09\",\"\",\"zs@a.cn\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"0101\",\"\",\"\",\"\",\"\",\"\",\"\"\n", 0);
        put(md + "groupbook", "Friends: 1,\n2,\nWork\n1,\n", 0);
        List<Object> got = new ArrayList<Object>();
        for (String line : run("contact.index")) {
            got.add(JSON.parseObject(line));
        }
        assertEquals(Arrays.asList(JSON.parseObject("{account:'alice',contactName:'Tom',contactID:0,contactGroups:['Friends','Work'],"
                + "contactElement:{ei:'tom@a.cn',ci:'Corp',tl:'010-1',tc:'020-2',tf:'fax',tm:'139',ac:'addr',zc:'100000',th:'home',tg:'tg',ah:'ah'}}"),
                JSON.parseObject("{account:'alice',contactName:'\u5f20\u4e09',contactID:0,contactGroups:['Friends'],"
                + "contactElement:{ei:'zs@a.cn',db:'0101'}}")), got);
    }

    @Test
    public void netDiskModeIndexesEachUsersNetdir() throws Exception {
        dirs(Paths.get(DOM + "alice"));
        dirs(Paths.get(DOM + "bob"));
        String a = put(STORE + "netdisk/alice/a b.txt", "a", 6000), r = put(STORE + "netdisk/alice/sub dir/r.pdf", "r", 7000);
        put(STORE + "netdisk/alice/.eqnfindex", "hidden", 1);
        String enc = System.getProperty("file.encoding");
        List<String> rows;
        try {
            System.setProperty("file.encoding", "GBK");
            rows = run("netdisk.index", "netdisk");
        } finally {
            System.setProperty("file.encoding", enc);
        }
        // bob's netdir does not exist: he is skipped
        assertEquals(new HashSet<String>(Arrays.asList(
                "alice\ta+b.txt\t" + URLEncoder.encode(a, "UTF-8") + "\t%2F\t6000\t6000\t",
                "alice\tr.pdf\t" + URLEncoder.encode(r, "UTF-8") + "\t%2Fsub+dir%2F\t7000\t7000\t")), new HashSet<String>(rows));
    }
}
