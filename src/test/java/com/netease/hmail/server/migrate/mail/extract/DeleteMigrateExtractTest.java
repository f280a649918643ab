package com.netease.hmail.server.migrate.mail.extract;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailMigrateServerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stub.TargetStore;

public class DeleteMigrateExtractTest {
    @Rule
    public TargetStoreRule store = new TargetStoreRule("alice@example.com");

    /** Every file of the folder lists mails whose search-index entries go; the mails stay. */
    @Test
    public void removesTheListedMailsFromTheSearchIndex() throws Exception {
        MailMigrateServerTest.loadMails(store, "alice@example.com", 1, 1, 1);
        List<JSONObject> mails = store.mails("alice@example.com");
        long mb = mails.get(0).getLongValue("mailboxId");
        File lists = store.newFolder("lists");
        Files.write(new File(lists, "a").toPath(), Arrays.asList("mb_id=" + mb + ",mid=" + mails.get(0).get("mailId"),
                "mb_id=" + mb + ",mid=999", "mid=1", "mb_id=" + mb + ",mid=x"), StandardCharsets.UTF_8);
        Files.write(new File(lists, "b").toPath(), Arrays.asList("mb_id=" + mb + ", mid=" + mails.get(2).get("mailId")),
                StandardCharsets.UTF_8);

        store.runMain(DeleteMigrateExtract.class, lists.getPath());

        JSONObject index = TargetStore.readObject(new File(TargetStore.mailboxDir(mb), "searchindex.json"));
        assertEquals(Collections.singleton(mails.get(1).getString("mailId")), index.keySet());
        assertEquals(mails, store.mails("alice@example.com"));
    }
}
