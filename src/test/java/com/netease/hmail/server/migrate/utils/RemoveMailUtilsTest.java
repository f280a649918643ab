package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailMigrateServerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;


public class RemoveMailUtilsTest {
    @Rule
    public TargetStoreRule store = new TargetStoreRule("alice@example.com", "bob@example.com");

    /** removeByLog removes the mails a migrate log names; removeByAccountList every mail of the listed accounts. */
    @Test
    public void removesLoggedMailsThenWholeAccounts() throws Exception {
        String[] log = MailMigrateServerTest.loadMails(store, "alice@example.com", 1, 3, 1).split("\n");
        MailMigrateServerTest.loadMails(store, "bob@example.com", 1, 4);
        List<JSONObject> alice = store.mails("alice@example.com");
        File file = store.newFile("migrate.log");
        Files.write(file.toPath(), Arrays.asList(log[0], log[1], "mailbox_id=1,mail_id=999", "mail_id=x"),
                StandardCharsets.UTF_8);

        store.runMain(RemoveMailUtils.class, "removeByLog", file.getPath());

        assertEquals(alice.get(2).getLong("mailId"), store.mails("alice@example.com").get(0).getLong("mailId"));
        assertEquals(1, store.mails("alice@example.com").size());
        assertEquals(2, store.mails("bob@example.com").size());

        File accounts = store.newFile("accounts");
        Files.write(accounts.toPath(), Arrays.asList("bob@example.com"), StandardCharsets.UTF_8);
        store.runMain(RemoveMailUtils.class, "removeByAccountList", accounts.getPath());

        assertEquals(0, store.mails("bob@example.com").size());
        assertEquals(1, store.mails("alice@example.com").size());
    }
}
