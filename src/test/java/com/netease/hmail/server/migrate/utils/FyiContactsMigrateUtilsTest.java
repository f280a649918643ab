package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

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

public class FyiContactsMigrateUtilsTest {
    private static final String DOMAIN = "fyi.example";
    private static final Path INDEX = Paths.get("contact.index." + DOMAIN);
    private static final Path REMAINING = Paths.get("contact.remaining.index");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(INDEX);
        Files.deleteIfExists(REMAINING);
    }

    @Test
    public void mergesGroupFilesAndParsesRemainingFiles() throws Exception {
        Path parent = tmp.getRoot().toPath();
        while (parent.getNameCount() < 8) { // the account is path segment 9
            parent = parent.resolve("d" + parent.getNameCount());
        }
        Path u1 = Files.createDirectories(parent.resolve("u1@" + DOMAIN + "/address"));
        Path u2 = Files.createDirectories(parent.resolve("u2@" + DOMAIN + "/address"));
        byte[] groups = new byte[176 * 2]; // header record, then group "朋友" in file 000000005
        byte[] name = "朋友".getBytes("GBK");
        System.arraycopy(name, 0, groups, 176 + 4, name.length);
        groups[176 + 72] = 5;
        Files.write(u1.resolve("addr_groups"), groups);
        byte[] zhang = contact("张三", "zs@x.example", "0571", "138", "杭州", "310000");
        Files.write(u1.resolve("000000001"), zhang);
        Files.write(u1.resolve("000000005"), concat(zhang, contact(null, "ls@x.example", null, null, null, null)));
        Files.write(u2.resolve("000000007"), contact("王五", null, null, null, null, null));
        Path find = Files.write(tmp.getRoot().toPath().resolve("find.list"), Arrays.asList(u1.toString(),
                u1 + "/addr_groups", u1 + "/000000001", u1 + "/000000005", u1 + "/000000005.bak", u2 + "/000000007"));

        FyiContactsMigrateUtils.main(new String[] {find.toString(), DOMAIN});

        assertEquals(json("{contactID:0,account:'u1@fyi.example',contactName:'张三',contactGroups:['朋友'],contactElement:"
                + "{ei:'zs@x.example',to:'0571',tm:'138',ao:'杭州',zc:'310000'}}",
                "{contactID:0,account:'u1@fyi.example',contactName:'ls@x.example',contactGroups:['朋友'],"
                + "contactElement:{ei:'ls@x.example'}}"), lines(INDEX));
        assertEquals(json("{contactID:0,account:'u2@fyi.example',contactName:'王五'}"), lines(REMAINING));
    }

    /** One 2792-byte contact record with zero-terminated GBK fields at their offsets. */
    private static byte[] contact(String... fields) throws Exception {
        int[] at = {1604, 2117, 2246, 2263, 2280, 2781};
        byte[] b = new byte[2792];
        for (int i = 0; i < at.length; i++) {
            if (fields[i] != null) {
                byte[] f = fields[i].getBytes("GBK");
                System.arraycopy(f, 0, b, at[i], f.length);
            }
        }
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static Set<Object> json(String... objects) {
        Set<Object> set = new HashSet<Object>();
        for (String o : objects) {
            set.add(JSON.parseObject(o));
        }
        return set;
    }

    private static Set<Object> lines(Path file) throws Exception {
        return json(Files.readAllLines(file, StandardCharsets.UTF_8).toArray(new String[0]));
    }
}
