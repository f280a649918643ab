package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class QuarkContactsMigrateUtilsTest {
    private static final Path GROUPS = Paths.get("address_group.txt");
    private static final Path ADDRESSES = Paths.get("address.txt");
    private static final Path INDEX = Paths.get("contacts.index");

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(GROUPS);
        Files.deleteIfExists(ADDRESSES);
        Files.deleteIfExists(INDEX);
    }

    /** main reads both text files from the working directory and keeps the given domain only. */
    @Test
    public void writesContactsWithTheirGroups() throws Exception {
        Files.write(GROUPS, Arrays.asList("u1@q.example\t朋友\ta@x.example;b@x.example", "u1@q.example\twork",
                "u2@q.example\tteam\tc@x.example", "u3@other.example\tg\ta@x.example", ""), StandardCharsets.UTF_8);
        Files.write(ADDRESSES, Arrays.asList("u1@q.example\ta@x.example\t阿明\t123", "u1@q.example\tc@x.example\tCarl\tNULL",
                "u2@q.example\tc@x.example", "u3@other.example\ta@x.example\tA", "u1@q.example", ""), StandardCharsets.UTF_8);

        QuarkContactsMigrateUtils.main(new String[] {"q.example"});

        List<Object> rows = new ArrayList<Object>();
        for (String line : Files.readAllLines(INDEX, StandardCharsets.UTF_8)) {
            rows.add(JSON.parseObject(line));
        }
        assertEquals(Arrays.asList(
                JSON.parseObject("{contactID:0,account:'u1@q.example',contactName:'阿明',contactGroups:['朋友'],"
                        + "contactElement:{ei:'a@x.example',to:'123'}}"),
                JSON.parseObject("{contactID:0,account:'u1@q.example',contactName:'Carl',contactGroups:[],"
                        + "contactElement:{ei:'c@x.example'}}"),
                JSON.parseObject("{contactID:0,account:'u2@q.example',contactGroups:['team'],"
                        + "contactElement:{ei:'c@x.example'}}")), rows);
    }
}
