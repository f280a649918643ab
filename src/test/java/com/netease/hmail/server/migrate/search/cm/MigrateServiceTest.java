package com.netease.hmail.server.migrate.search.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.internal.SourceStandIns;

import stub.TargetStore;

/**
 * search.cm.MigrateService's jobs on a copy of the example source store, with the stand-in server
 * and socket API in this JVM and the job in a child JVM (SourceStandIns); the keywords are the
 * lines of var/accounts.list (account-list-file), the result the files mids/mids.<account>.
 */
public class MigrateServiceTest {
    private final TargetStoreRule target = new TargetStoreRule();
    private final SourceStandIns standIns = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns);

    private void keywords(String... words) throws Exception {
        File f = new File(standIns.work(), "var/accounts.list");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Arrays.asList(words), StandardCharsets.UTF_8);
    }

    private List<String> mids(String address) throws Exception {
        List<String> lines = Files.readAllLines(new File(standIns.work(), "mids/mids." + address).toPath(),
                StandardCharsets.UTF_8);
        Collections.sort(lines);
        return lines;
    }

    private JSONObject sourceDomain() throws Exception {
        return TargetStore.readObject(new File(standIns.source(), "example.com/domain.json"));
    }

    @Test
    public void testaccountWritesEachMailMatchingAKeywordOnce() throws Exception {
        // "Project" and "plan" in one subject, a phrase of another mail's text, words of none
        // (no mail has a Cc)
        keywords("Project", "plan", "this is QUARTERLY", "no-such-word", "null");
        String out = standIns.run(MigrateService.class, "testaccount", "alice");
        assertTrue(out, out.contains("success=true"));
        assertEquals(Arrays.asList("alice@example.com,1tbsAAAA02", "alice@example.com,1tbsAAAA03"),
                mids("alice@example.com"));
    }

    @Test
    public void testdomainSearchesEveryAccountOfTheDomainAndUnlocksIt() throws Exception {
        keywords("Hi Bob", "dave@example.org");
        standIns.setting("audit-migrate-enabled", "true");
        String out = standIns.run(MigrateService.class, "testdomain", "example.com");
        String audit = new String(Files.readAllBytes(new File(target.store(), "audit.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(audit, audit.contains("migrateAuditingMail domain=example.com orgId=21"));
        assertTrue(out, out.contains("Domain success=true") && out.contains("migrated_account=3"));
        assertEquals(Collections.emptyList(), mids("alice@example.com"));
        assertEquals(Arrays.asList("bob@example.com,1tbsBBBB01"), mids("bob@example.com"));
        // from and to: the mail from dave and the mail to him.
        assertEquals(Arrays.asList("carol@example.com,1tbsCCCC01", "carol@example.com,1tbsCCCC02"),
                mids("carol@example.com"));
        assertTrue(new File(target.store(), "domains/example.com.move.json").exists());
        assertFalse(sourceDomain().toString(), sourceDomain().getBooleanValue("locked"));
    }

    @Test
    public void migrateRunsTheDomainsOfTheList() throws Exception {
        keywords("Greetings");
        Files.write(new File(standIns.work(), "var/domains.list").toPath(), Arrays.asList("example.com", ""),
                StandardCharsets.UTF_8);
        String out = standIns.run(MigrateService.class, "migrate", "var/domains.list");
        assertTrue(out, out.contains("done_count=1"));
        assertEquals(Arrays.asList("carol@example.com,1tbsCCCC03"), mids("carol@example.com"));
    }

    @Test
    public void forcedomainThenRollbackSwitchesTheDomainBack() throws Exception {
        keywords("Welcome");
        String out = standIns.run(MigrateService.class, "forcedomain", "example.com");
        assertTrue(out, out.contains("Domain success=true"));
        assertEquals(Arrays.asList("alice@example.com,1tbsAAAA01"), mids("alice@example.com"));
        // The domain log of var/migrated/ gives the rollback the temporary domain.
        out = standIns.run(MigrateService.class, "rollback", "example.com");
        assertTrue(out, out.contains("roll back mail system to coremail done"));
        assertEquals("coremail", sourceDomain().getString("mailSystem"));
    }

    @Test
    public void rollbackOfADomainTheLogLacksChangesNothing() throws Exception {
        String out = standIns.run(MigrateService.class, "rollback", "example.com");
        assertTrue(out, out.contains("no migrated domain info") && !out.contains("NullPointerException"));
        assertEquals(null, sourceDomain().getString("mailSystem"));
    }
}
