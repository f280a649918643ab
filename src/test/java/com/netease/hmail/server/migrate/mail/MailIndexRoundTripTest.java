package com.netease.hmail.server.migrate.mail;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.server.migrate.MigrateConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.utils.eqmail.MailIndexGenerator;
import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** A group A tool writes a mail index from a made-up store; MailMigrateTask loads it into the target store. */
public class MailIndexRoundTripTest {
    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    /**
     * Loads one index file as MailMigrateServer loads each file of its index folder, with the
     * settings that read the index of every group A tool (emlDir: migrate-eml-dir).
     */
    public static void load(TargetStoreRule target, String index, String emlDir) throws Exception {
        File xml = target.newFile();
        Files.write(xml.toPath(), ("<mailmigrate><migrate-domain-name>example.com</migrate-domain-name><migrate-eml-dir>"
                + emlDir + "</migrate-eml-dir><parse-eml-path>false</parse-eml-path><folder-encoded>true</folder-encoded>"
                + "<file-path-encoded>true</file-path-encoded></mailmigrate>").getBytes(StandardCharsets.UTF_8));
        MigrateConfig config = new MigrateConfig(xml.getPath());
        config.init();
        MailMigrateServerTest.loadFile(config, new File(index));
    }

    /** One line per mail stored for the account, sorted: folder name, subject, arrival time, flags. */
    public static List<String> stored(TargetStoreRule target, String address) throws Exception {
        List<String> result = new ArrayList<String>();
        for (JSONObject m : target.mails(address)) {
            String folder = ServiceFactory.getMailboxService().getAllFolder(m.getLong("mailboxId"))
                    .get(m.getInteger("folderId")).getName();
            result.add(folder + " " + m.getString("subject") + " " + m.getLong("arrivalTime")
                    + (m.getBooleanValue("read") ? " read" : "") + (m.getBooleanValue("draft") ? " draft" : ""));
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void eqmailIndexLoadsIntoTheRightFoldersWithFlagsAndDates() throws Exception {
        Path store = target.newFolder("store").toPath();
        IndexRows.mail(store, true, "alice", 1, "NULL", "a/alice/Maildir/cur/1:2,S", 1000L);
        IndexRows.mail(store, true, "alice", 2, "NULL", "a/alice/Maildir/.Drafts/cur/2", 2000L);
        IndexRows.mail(store, true, "alice", 3, "NULL", "a/alice/Maildir/.Sent/new/3", 3000L);
        IndexRows.mail(store, true, "alice", 101, "日本語", "a/alice/Maildir/.&ZeVnLIqe-/cur/4", 4000L);
        IndexRows.mail(store, true, "bob", 1, "NULL", "bob/Maildir/cur/5", 5000L); // no such account
        MailIndexGenerator.main(new String[] {store.toString(), "-1", "-1"});
        try {
            load(target, "mail.index", "");
        } finally {
            Files.delete(Paths.get("mail.index"));
        }
        assertEquals(Arrays.asList("Drafts x 2000 read draft", "Inbox x 1000 read", "Sent x 3000 read", "日本語 x 4000 read"),
                stored(target, "alice@example.com"));
        // each mail file is removed once stored; bob's stays
        assertEquals(Arrays.asList("5"), Arrays.asList(store.resolve("bob/Maildir/cur").toFile().list()));
    }
}
