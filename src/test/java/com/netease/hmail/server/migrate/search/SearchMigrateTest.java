package com.netease.hmail.server.migrate.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.hmail.HmailApiOperator;
import com.netease.hmail.server.migrate.internal.SourceStandIns;
import com.netease.hmail.server.migrate.remote2.Remote2MigrateTest;

/**
 * search.MigrateService: the keywords of account-list-file searched in one account's mails through
 * the target's RPC (in-process stand-in), the ids written to mids.<account>.
 */
public class SearchMigrateTest {
    private final TargetStoreRule target = new TargetStoreRule("alice@example.com");
    private final SourceStandIns work = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(work);

    @Test
    public void theIdsOfTheMailsEachKeywordFindsGoOnceToTheMidsFile() throws Exception {
        Remote2MigrateTest.index(work.work(), "alice 1 NULL a1.eml 1 0 0 0 0", "alice 3 NULL a2.eml 0 0 0 0 0",
                "alice 1 NULL a3.eml 0 0 0 0 0");
        assertTrue(work.run(com.netease.hmail.server.migrate.remote2.MigrateService.class).contains("done_count=1"));
        Map<String, String> ids = new TreeMap<String, String>();
        for (JSONObject mail : target.mails("alice@example.com")) {
            ids.put(mail.getString("subject"), mail.getString("mailId"));
        }
        Files.write(new File(work.work(), "var/accounts.list").toPath(),
                "MAIL A2.EML\na3.eml\nmail a2\nnothing here\n".getBytes(StandardCharsets.UTF_8));
        String out = work.run(MigrateService.class, "alice");
        assertTrue(out, out.contains("searchMessages for keyword : nothing here  0"));
        String mids = new String(Files.readAllBytes(new File(work.work(), "mids.alice@example.com").toPath()),
                StandardCharsets.UTF_8);
        String[] lines = mids.trim().split("\n");
        assertEquals(2, lines.length);
        assertEquals(new TreeSet<String>(Arrays.asList(ids.get("Mail a2.eml"), ids.get("Mail a3.eml"))),
                new TreeSet<String>(Arrays.asList(lines)));
    }

    @Test
    public void aSearchWithABadSessionLogsTheRpcAnswer() throws Exception {
        StringWriter errors = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), errors);
        Logger.getLogger("com.netease.hmail.server.imigrate.ERROR").addAppender(appender);
        try {
            AccountMigrateWorker worker = new AccountMigrateWorker("alice", null, "example.com", "example.com",
                    Arrays.asList("budget")) {
                @Override
                protected void loginWithoutAuth() {
                    apiOperator = new HmailApiOperator();
                    apiOperator.setUid("alice@example.com");
                    apiOperator.setSid("expired");
                }
            };
            AccountMigrateResult result = worker.call();
            assertNull(result.getCause());
            assertTrue(errors.toString(), errors.toString().contains("FA_INVALID_SESSION"));
            assertFalse(new File("mids.alice@example.com").exists());
        } finally {
            Logger.getLogger("com.netease.hmail.server.imigrate.ERROR").removeAppender(appender);
        }
    }
}
