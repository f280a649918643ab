package com.netease.hmail.server.migrate.remote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.internal.SourceStandIns;

/**
 * remote2.MigrateService: the mail index of account-list-file migrated through the target's RPC
 * (in-process stand-in) into a temporary target store, run in a child JVM in a work folder.
 */
public class Remote2MigrateTest {
    private final TargetStoreRule target = new TargetStoreRule("alice@example.com", "bob@example.com");
    private final SourceStandIns work = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(work);

    /** Writes the mail files named in the index lines (account folder-id folder-name file flags) and the index. */
    public static void index(File dir, String... lines) throws Exception {
        StringBuilder index = new StringBuilder();
        for (String line : lines) {
            String[] f = line.split(" ", 5);
            File eml = new File(dir, "mails/" + f[3]);
            eml.getParentFile().mkdirs();
            Files.write(eml.toPath(), ("From: dave@example.net\r\nSubject: Mail " + f[3] + "\r\n\r\nBudget for "
                    + f[0] + "\r\n").getBytes(StandardCharsets.UTF_8));
            index.append(f[0] + " 0 " + f[1] + " " + f[2] + " " + eml.getAbsolutePath() + " 0 3 " + f[4] + "\n");
        }
        Files.write(new File(dir, "var/accounts.list").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void everyAccountOfTheIndexUntilTheEndTime() throws Exception {
        // the mapping takes source folder 12 to Spam (5); a missing file is a failed mail
        File conf = new File(work.work(), "conf/hmail_rpc.xml");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        Files.write(conf.toPath(), text.replace("migrate=\"5\"", "migrate=\"12\"").getBytes(StandardCharsets.UTF_8));
        index(work.work(), "alice 1 NULL a1.eml 1 0 0 0 0", "alice 12 NULL a2.eml 0 0 0 0 0",
                "alice 101 Projects%2FQ4 a3.eml 0 1 0 0 0", "alice 2 NULL a4.eml 1 0 0 1 0",
                "bob 1 NULL b1.eml 0 0 1 0 0", "bob 3 NULL b2.eml 0 0 0 0 0");
        new File(work.work(), "mails/b2.eml").delete();
        work.setting("end-execute-time", "2000-01-01 00:00:00");
        String out = work.run(MigrateService.class);
        assertTrue(out, out.contains("account size:0") && out.contains("done_count=0"));
        assertEquals(0, target.mails("alice@example.com").size());

        work.setting("end-execute-time", "0");
        out = work.run(MigrateService.class);
        assertTrue(out, out.contains("done_count=2"));
        Map<String, String> alice = new TreeMap<String, String>();
        for (JSONObject mail : target.mails("alice@example.com")) {
            alice.put(mail.getString("subject"), mail.getString("folderId") + "/" + mail.getString("flags"));
        }
        // inbox read, the mapped spam, the new folder of the decoded name forwarded, drafts read draft
        assertEquals("{Mail a1.eml=1/1, Mail a2.eml=5/0, Mail a3.eml=100/64, Mail a4.eml=2/129}", alice.toString());
        assertTrue(new String(Files.readAllBytes(new File(target.store(), "mailboxes/1/mailbox.json").toPath()),
                StandardCharsets.UTF_8).contains("Projects/Q4"));
        assertEquals(1, target.mails("bob@example.com").size());
        String failed = new String(Files.readAllBytes(new File(work.work(), "logs/migrate.mail.failed.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(failed, failed.contains("{\"account\":\"bob@example.com\",\"cause\":\"migrate mail failed"));
        String skipped = new String(Files.readAllBytes(new File(work.work(), "logs/imigrate.SKIP").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(skipped, skipped.contains("[FILE-NOT-EXIST] bob 0 3 NULL"));
    }

    /** A mail pool of one thread takes the mails one after another. */
    @Test(timeout = 120000)
    public void aMailPoolOfOneThread() throws Exception {
        index(work.work(), "alice 1 NULL a1.eml 0 0 0 0 0", "alice 1 NULL a2.eml 0 0 0 0 0", "alice 1 NULL a3.eml 0 0 0 0 0");
        work.setting("mail-pool-size", "1");
        String out = work.run(MigrateService.class);
        assertTrue(out, out.contains("done_count=1"));
        assertEquals(3, target.mails("alice@example.com").size());
    }

    @Test
    public void migratedMailInfoMainsReadTheRecordsOfMailTest() throws Exception {
        Files.write(new File(work.work(), "mail.test").toPath(),
                "{\"endTime\":1796100000000,\"mids\":[\"m1\",\"m2\",\"m3\"],\"uid\":\"carol@example.com\"}\n"
                        .getBytes(StandardCharsets.UTF_8));
        assertTrue(work.run(MigratedMailInfo.class).contains("carol@example.com\n1796100000000\n3"));
        assertTrue(work.run(com.netease.hmail.server.migrate.search.MigratedMailInfo.class)
                .contains("carol@example.com\n1796100000000\n3"));
    }
}
