package com.netease.hmail.server.migrate.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.server.migrate.ScratchDbRule;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.utils.CleanHMBeforeMigrateUtils;
import com.netease.hmail.server.migrate.utils.OrgDBUtil;
import com.netease.hmail.server.migrate.utils.RoolbackToCoremailUtils;

import stub.TargetStore;

/**
 * The whole-domain jobs of internal (MigrateService testdomain, forcedomain, migrate, rollback;
 * ErrMailMigrateService, MigrateTools, CheckTools) and the domain tools of utils, on a copy of the
 * example source store (example.com in org 21, example.org in org 22) with the org database and the
 * admin DB made from conf/sql.
 */
public class DomainJobsTest {
    private final TargetStoreRule target = new TargetStoreRule();
    private final SourceStandIns standIns = new SourceStandIns(target);
    private final ScratchDbRule orgDb = new ScratchDbRule("orgdb");
    private final ScratchDbRule adminDb = new ScratchDbRule("ym");
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns).around(orgDb).around(adminDb);

    @Before
    public void databases() throws Exception {
        standIns.options.add("-Dstub.orgdb=" + orgDb.name());
        standIns.setting("admin-db-url", "jdbc:mysql://127.0.0.1:3306/" + adminDb.name() + "?user=root");
    }

    private JSONObject domain(String name) throws Exception {
        return JSON.parseObject(TargetStore.read(new File(standIns.source(), name + "/domain.json")));
    }

    private File write(String name, String text) throws Exception {
        File f = new File(standIns.work(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void testdomainMigratesTheNamedAccountAndRollbackFindsTheDomainInItsLog() throws Exception {
        JSONObject org = domain("example.org");
        org.put("locked", true);
        TargetStore.write(new File(standIns.source(), "example.org/domain.json"), org);
        String out = standIns.run(MigrateService.class, "testdomain", "example.org", "erin@example.org");
        assertTrue(out, out.contains("Domain success=true") && out.contains("total_account=1,migrated_account=1"));
        assertEquals(2, target.mails("erin@example.org.move").size());
        assertEquals(0, target.mails("dave@example.org.move").size());
        // the test run unlocks the source domain (lockdomain.jsp action=enable)
        assertFalse(domain("example.org").containsKey("locked"));

        // a later run finds the domain's temporary id in the domain log (var/migrated)
        standIns.run(MigrateService.class, "rollback", "example.org");
        assertEquals("coremail", domain("example.org").getString("mailSystem"));
        out = standIns.run(MigrateService.class, "rollback", "other.example");
        assertTrue(out, out.contains("roll back mail system to coremail failed! domain=other.example"));
        assertFalse(out, out.contains("migrate failed"));
    }

    @Test
    public void migrateSubmitsEachDomainOfTheListedOrganizationsOnce() throws Exception {
        // example.com joins example.org's organization
        orgDb.insert("t_domain", new Object[] {"example.com", 22, 0, 1, 1});
        File list = write("domains.list", "unknown.example\nexample.org\n");
        String out = standIns.run(MigrateService.class, "migrate", list.getPath());
        assertTrue(out, out.contains("cannot get org_id of domain unknown.example"));
        assertEquals(out, 1, count(out, "init migrate domain example.org"));
        assertEquals(out, 1, count(out, "init migrate domain example.com"));
        assertTrue(out, out.contains("done_count=2"));
        assertEquals(1, target.mails("dave@example.org.move").size());
        assertEquals(3, target.mails("alice@example.com.move").size());
    }

    @Test
    public void migrateSubmitsNothingAfterTheEndSubmitTime() throws Exception {
        File list = write("domains.list", "example.org\n");
        String out = standIns.run(MigrateService.class, "migrate", list.getPath(), "endsubmit=2000-01-01/00:00:00");
        assertTrue(out, out.contains("done_count=0"));
        assertFalse(new File(target.store(), "domains/example.org.move.json").exists());
    }

    @Test
    public void forcedomainThenErrMailMigrateServiceRemigratesTheLoggedMailsNotMigratedYet() throws Exception {
        // bob has two mails whose data is missing: the run logs them as failed mails
        File bob = new File(standIns.source(), "example.com/bob");
        File mails = new File(bob, "mails");
        String[] added = {"1tbsBBBB02", "1tbsBBBB03"};
        for (String mid : added) {
            Files.copy(new File(mails, "1tbsBBBB01.json").toPath(), new File(mails, mid + ".json").toPath());
        }
        String out = standIns.run(MigrateService.class, "forcedomain", "example.com");
        assertTrue(out, out.contains("Domain success=true") && out.contains("total_account=3,migrated_account=3"));
        assertEquals(1, target.mails("bob@example.com.move").size());
        String failed = TargetStore.read(new File(standIns.work(), "logs/migrate.mail.failed.log"));
        assertTrue(failed, failed.contains("\"account\":\"bob@example.com\"") && failed.contains("\"cmId\":\"1tbsBBBB03\""));

        // their data is back; test mode redoes the log into the test account tester@mail.example, in both stores
        for (String mid : added) {
            Files.copy(new File(mails, "1tbsBBBB01.eml").toPath(), new File(mails, mid + ".eml").toPath());
        }
        File log = write("failed.log", failed);
        TargetStoreRule.copyTree(bob.toPath(), new File(standIns.source(), "mail.example/tester").toPath());
        write("var/source/mail.example/domain.json", "{\"domainId\": 31}");
        TargetStore.createAccount("tester@mail.example.move");
        out = standIns.run(ErrMailMigrateService.class, "file", log.getPath(), "1");
        assertEquals(out, 2, target.mails("tester@mail.example.move").size());

        // a folder of files each on its own: the log's lines, and one of a mail already migrated
        File errs = new File(standIns.work(), "errs");
        errs.mkdir();
        String[] lines = (failed + "12-17 12:00 {\"account\":\"bob@example.com\",\"cause\":\"x\",\"cmId\":\"1tbsBBBB01\"}").split("\n");
        for (int i = 0; i < lines.length; i++) {
            write("errs/" + i + ".log", lines[i]);
        }
        out = standIns.run(ErrMailMigrateService.class, "dir", errs.getPath());
        assertEquals(out, 3, target.mails("bob@example.com.move").size());
        String redone = TargetStore.read(new File(standIns.work(), "logs/migrate.err.redo.success.log"));
        assertTrue(redone, redone.contains("\"ac\":\"bob@example.com\",\"cmId\":\"1tbsBBBB02\""));
        assertFalse(redone, redone.contains("1tbsBBBB01"));
    }

    @Test
    public void migrateToolsLockSetRevertCheckAndCountAgents() throws Exception {
        standIns.run(MigrateTools.class, "lock", "example.com");
        assertTrue(domain("example.com").getBooleanValue("locked"));
        standIns.run(MigrateTools.class, "set", "example.com", "100", "1");
        String out = standIns.run(MigrateTools.class, "checkstatus", "example.com");
        assertTrue(out, out.contains("checkstatus: domain=example.com, sys_ver=1, status=100"));
        standIns.run(MigrateTools.class, "revert", "example.com");
        out = standIns.run(MigrateTools.class, "checkstatus", "example.com");
        assertTrue(out, out.contains("sys_ver=0, status=1"));
        assertFalse(domain("example.com").containsKey("locked"));
        standIns.run(MigrateTools.class, "lock", "example.org");
        standIns.run(CheckTools.class, "accounts", "example.org");
        assertFalse(domain("example.org").containsKey("locked"));

        // alice's two POP agents; team@example.org is a mail list
        File list = write("count.list", "example.com\nexample.org\n");
        out = standIns.run(MigrateTools.class, "countagent", list.getPath());
        assertTrue(out, out.contains("total account count = 6") && out.contains("total agent count = 2"));
    }

    @Test
    public void migrateToolsDeleteAnAccountAndAnOrganizationOnConfirmation() throws Exception {
        TargetStore.createAccount("dave@example.org");
        InputStream in = System.in;
        try {
            System.setIn(new ByteArrayInputStream("y".getBytes(StandardCharsets.UTF_8)));
            MigrateTools.main(new String[] {"delaccount", "dave@example.org"});
            assertNull(ServiceFactory.getAccountService().getAccount("dave@example.org"));
            File orgs = new File(target.store(), "orgs.json");
            TargetStore.write(orgs, JSON.parse("{\"1\": {\"orgId\": 1, \"externalId\": \"22\", \"status\": \"NORMAL\"}}"));
            System.setIn(new ByteArrayInputStream("y".getBytes(StandardCharsets.UTF_8)));
            MigrateTools.main(new String[] {"delorg", "22"});
            assertEquals("{}", TargetStore.read(orgs).replaceAll("\\s", ""));
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void cleanAndRollbackToolsTakeEveryKnownDomainOfTheFile() throws Exception {
        ServiceFactory.getDomainService().createDomainForMigrate("example.org.move");
        TargetStore.createAccount("dave@example.org.move");
        JSONObject org = domain("example.org");
        org.put("moveDomainId", 1);
        TargetStore.write(new File(standIns.source(), "example.org/domain.json"), org);
        File list = write("clean.list", "unknown.example\nexample.org\n");

        String out = standIns.run(CleanHMBeforeMigrateUtils.class, list.getPath());
        assertTrue(out, out.contains("0 domain exist in HM, 1 domain not exist; 1 domain_move deleted"));
        assertFalse(new File(target.store(), "domains/example.org.move.json").exists());
        assertNull(ServiceFactory.getAccountService().getAccount("dave@example.org.move"));
        assertFalse(domain("example.org").containsKey("moveDomainId"));

        out = standIns.run(RoolbackToCoremailUtils.class, list.getPath());
        assertTrue(out, out.contains("1 domain rollback successfully"));
        assertEquals("coremail", domain("example.org").getString("mailSystem"));
    }

    @Test
    public void orgDbUtilListsTheEffectiveDomainsOfItsOrganization() throws Exception {
        orgDb.insert("t_domain", new Object[] {"example.net", 3998365, 0, 3, 3}, new Object[] {"old.example", 3998365, 1, 4, 4});
        String out = standIns.run(OrgDBUtil.class);
        assertTrue(out, out.contains("[example.net]"));
    }
}
