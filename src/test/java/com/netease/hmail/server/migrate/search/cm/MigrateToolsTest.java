package com.netease.hmail.server.migrate.search.cm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.netease.hmail.server.migrate.ScratchDbRule;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.internal.SourceStandIns;

import stub.TargetStore;

/**
 * search.cm.MigrateTools over the stand-in server's lock page and a scratch admin DB (conf/sql/ym.sql,
 * with the example domains and their accounts).
 */
public class MigrateToolsTest {
    private final TargetStoreRule target = new TargetStoreRule();
    private final SourceStandIns standIns = new SourceStandIns(target);
    private final ScratchDbRule adminDb = new ScratchDbRule("ym");
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns).around(adminDb);

    @Before
    public void adminDb() throws Exception {
        standIns.setting("admin-db-url", "jdbc:mysql://127.0.0.1:3306/" + adminDb.name() + "?user=root");
    }

    private String tools(String... args) throws Exception {
        return standIns.run(MigrateTools.class, args);
    }

    private boolean locked() throws Exception {
        return TargetStore.readObject(new File(standIns.source(), "example.com/domain.json")).getBooleanValue("locked");
    }

    @Test
    public void lockAndUnlockTheSourceDomain() throws Exception {
        assertTrue(tools("lock", "example.com").contains("lock coremail domain success"));
        assertTrue(locked());
        assertTrue(tools("unlock", "example.com").contains("unlock coremail domain success"));
        assertFalse(locked());
    }

    @Test
    public void setChecksAndRevertsTheDomainStatus() throws Exception {
        tools("lock", "example.com");
        String out = tools("set", "example.com", "100", "1");
        assertTrue(out, out.contains("set domain status success"));
        out = tools("checkstatus", "example.com");
        assertTrue(out, out.contains("checkstatus: domain=example.com, sys_ver=1, status=100"));
        assertTrue(tools("revert", "example.com").contains("revert domain to COREMAIL success"));
        out = tools("checkstatus", "example.com");
        assertTrue(out, out.contains("checkstatus: domain=example.com, sys_ver=0, status=1"));
        assertFalse(locked());
        assertTrue(tools("checkstatus", "example.net").contains("checkstatus: unknown domain=example.net"));
    }

    @Test
    public void countagentCountsTheAccountsAndTheirPopAgents() throws Exception {
        Files.write(new File(standIns.work(), "domains.list").toPath(), Arrays.asList("example.com"),
                StandardCharsets.UTF_8);
        String out = tools("countagent", "domains.list");
        // alice has two agents, bob and carol none
        assertTrue(out, out.contains("total account count = 3") && out.contains("total agent count = 2"));
    }
}
