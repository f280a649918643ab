package com.netease.hmail.server.migrate.mail.extract;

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

import stub.TargetStore;

public class ImigrateExtractTest {
    @Rule
    public TargetStoreRule store = new TargetStoreRule("alice@example.com");

    /** The listed mail's meta is written again from its stored message; unknown and bad lines change nothing. */
    @Test
    public void resyncsTheListedMailsMetaFromItsMessage() throws Exception {
        MailMigrateServerTest.loadMails(store, "alice@example.com", 1, 1);
        List<JSONObject> mails = store.mails("alice@example.com");
        long mb = mails.get(0).getLongValue("mailboxId");
        long id = mails.get(0).getLongValue("mailId");
        File meta = TargetStore.mailFile(mb, id, ".json");
        JSONObject stale = TargetStore.readObject(meta);
        stale.put("subject", "stale");
        stale.put("size", 0);
        stale.remove("sendDate");
        TargetStore.write(meta, stale);
        File lists = store.newFolder("lists");
        Files.write(new File(lists, "a").toPath(), Arrays.asList("mailbox_id=" + mb + ",mail_id=" + id,
                "mailbox_id=" + mb + ",mail_id=999", "mail_id=" + id, "mailbox_id=x,mail_id=1"), StandardCharsets.UTF_8);

        store.runMain(ImigrateExtract.class, lists.getPath());

        assertEquals(mails, store.mails("alice@example.com"));
    }
}
