package com.netease.hmail.server.migrate.search.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.internal.SourceStandIns;

import stub.TargetStore;

/**
 * search.cm.ErrMailMigrateService redoes the failed mails of the logs the account worker writes
 * (migrate.mail.failed.log lines "cm_mid=.., account=.., cause=.."), into the accounts <address>.move
 * that testdomain makes.
 */
public class ErrMailMigrateServiceTest {
    private final TargetStoreRule target = new TargetStoreRule();
    private final SourceStandIns standIns = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns);

    private List<String> uniqueIds(String address) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (JSONObject mail : target.mails(address)) {
            ids.add(mail.getString("uniqueId"));
        }
        return ids;
    }

    @Test
    public void redoesEachFailedMailOnceButNotOneDeletedAtTheSource() throws Exception {
        File work = standIns.work();
        Files.write(new File(work, "var/accounts.list").toPath(), new byte[0]);
        assertTrue(standIns.run(MigrateService.class, "testdomain", "example.com").contains("Domain success=true"));
        // alice deleted 1tbsAAAA03 at the source yesterday
        File user = new File(standIns.source(), "example.com/alice/user.json");
        JSONObject alice = TargetStore.readObject(user);
        alice.put("deleteLog", JSON.parseArray("[{mid:'1tbsAAAA03',ip:'127.0.0.1',precode:1,time:"
                + (System.currentTimeMillis() - 86400000L) + "}]"));
        TargetStore.write(user, alice);
        File errs = new File(work, "var/errs");
        errs.mkdirs();
        Files.write(new File(errs, "failed.log").toPath(), Arrays.asList(
                "12-17 10:00 cm_mid=1tbsAAAA02, account=alice@example.com, cause=timeout",
                "12-17 10:00 cm_mid=1tbsAAAA03, account=alice@example.com, cause=timeout",
                "unreadable"), StandardCharsets.UTF_8);
        Files.write(new File(errs, "later.log").toPath(), Arrays.asList(
                "12-17 10:01 cm_mid=1tbsBBBB01, account=bob@example.com, cause=timeout"), StandardCharsets.UTF_8);

        // test mode redoes them into the test account tester@test-domain.example, present in both stores
        TargetStoreRule.copyTree(new File(standIns.source(), "example.com/alice").toPath(),
                new File(standIns.source(), "test-domain.example/tester").toPath());
        Files.write(new File(standIns.source(), "test-domain.example/domain.json").toPath(),
                "{\"domainId\": 41}".getBytes(StandardCharsets.UTF_8));
        TargetStore.createAccount("tester@test-domain.example.move");
        String out = standIns.run(ErrMailMigrateService.class, "file", "var/errs/failed.log", "1");
        assertEquals(out, Arrays.asList("1tbsAAAA02"), uniqueIds("tester@test-domain.example.move"));

        // each file of the folder on its own
        out = standIns.run(ErrMailMigrateService.class, "dir", "var/errs");
        assertTrue(out, out.contains("done_count=1") && !out.contains("done_count=2"));
        assertEquals(Arrays.asList("1tbsAAAA02"), uniqueIds("alice@example.com.move"));
        assertEquals(Arrays.asList("1tbsBBBB01"), uniqueIds("bob@example.com.move"));
        String redone = new String(Files.readAllBytes(new File(work, "logs/migrate.err.redo.success.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(redone, redone.contains("\"cmId\":\"1tbsAAAA02\"") && redone.contains("\"cmId\":\"1tbsBBBB01\""));

        // Run again, it finds both migrated.
        out = standIns.run(ErrMailMigrateService.class, "file", "var/errs/failed.log");
        assertTrue(out, out.contains("done_count=0"));
        assertEquals(Arrays.asList("1tbsAAAA02"), uniqueIds("alice@example.com.move"));
    }
}
