package com.netease.hmail.server.migrate.contacts;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.TargetStoreRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class ContactMigrateTaskTest {
    @Rule
    public TargetStoreRule store = new TargetStoreRule("carol@hmail-test.example", "dave@hmail-test.example");

    /** "test" loads an index into the domain hmail-test.example; "delete" empties the listed address books. */
    @Test
    public void testLoadsAnIndexAndDeleteEmptiesTheListedAccounts() throws Exception {
        File index = store.newFile("contacts.index");
        Files.write(index.toPath(), Arrays.asList(
                "{account:'carol@old.example',contactName:'Bob',contactGroups:['Friends'],contactElement:{ei:'b@x.example'}}",
                "{account:'carol',contactName:'Ann',contactElement:{ei:'a@x.example'}}",
                "{account:'dave',contactName:'Dan',contactGroups:['Work'],contactElement:{ei:'d@x.example'}}"),
                StandardCharsets.UTF_8);
        store.runMain(ContactMigrateTask.class, "test", index.getPath());

        assertEquals(Arrays.asList("Bob", "Ann"),
                Arrays.asList(ContactMigrateServerTest.contacts("carol@hmail-test.example").keySet().toArray()));
        assertEquals(1, ContactMigrateServerTest.groups("carol@hmail-test.example").size());

        File accounts = store.newFile("accounts");
        Files.write(accounts.toPath(), Arrays.asList("nobody", "", "carol"), StandardCharsets.UTF_8);
        store.runMain(ContactMigrateTask.class, "delete", accounts.getPath(), "hmail-test.example");

        assertEquals(0, ContactMigrateServerTest.contacts("carol@hmail-test.example").size());
        assertEquals(0, ContactMigrateServerTest.groups("carol@hmail-test.example").size());
        assertEquals(Arrays.asList("Dan"),
                Arrays.asList(ContactMigrateServerTest.contacts("dave@hmail-test.example").keySet().toArray()));
        assertEquals(1, ContactMigrateServerTest.groups("dave@hmail-test.example").size());
    }
}
