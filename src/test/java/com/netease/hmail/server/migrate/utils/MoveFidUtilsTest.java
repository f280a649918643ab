package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailMigrateServerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class MoveFidUtilsTest {
    @Rule
    public TargetStoreRule store = new TargetStoreRule("alice@example.com");

    /** The mail job's success log names the mails; those in Drafts (2) and Sent (3) trade folders. */
    @Test
    public void swapsTheLoggedMailsBetweenFolders2And3() throws Exception {
        String log = MailMigrateServerTest.loadMails(store, "alice@example.com", 2, 3, 1, 4);
        File file = store.newFile("migrate.log");
        Files.write(file.toPath(), (log + "mailbox_id=1,mail_id=999\nmailbox_id=x,mail_id=1\n")
                .getBytes(StandardCharsets.UTF_8));

        store.runMain(MoveFidUtils.class, file.getPath());

        List<Integer> folders = new ArrayList<Integer>();
        for (JSONObject mail : store.mails("alice@example.com")) {
            folders.add(mail.getInteger("folderId"));
        }
        assertEquals(Arrays.asList(3, 2, 1, 4), folders);
    }
}
