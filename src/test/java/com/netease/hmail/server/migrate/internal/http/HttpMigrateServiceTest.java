package com.netease.hmail.server.migrate.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.internal.SourceStandIns;
import com.netease.hmail.server.migrate.internal.http.utils.LoginUtil;
import com.netease.hmail.server.migrate.internal.http.utils.XmlParser;

/**
 * The internal.http jobs on a copy of the example source store, the stand-in server (with the
 * source's XML-over-HTTP API) in this JVM and each job in a child JVM (SourceStandIns).
 */
public class HttpMigrateServiceTest {
    private final TargetStoreRule target = new TargetStoreRule("alice@example.com", "bob@example.com");
    private final SourceStandIns standIns = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns);

    private String run(String... args) throws Exception {
        return standIns.run(MigrateService.class, args);
    }

    /** The source ids of the account's migrated mails. */
    private Set<String> uids(String address) throws Exception {
        Set<String> uids = new TreeSet<String>();
        for (JSONObject mail : target.mails(address)) {
            uids.add(mail.getString("uniqueId"));
        }
        return uids;
    }

    private void write(String path, String text) throws Exception {
        File f = new File(standIns.work(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void testaccountMigratesFoldersAndMailsThenOnlyWhatIsNew() throws Exception {
        String out = run("testaccount", "alice");
        assertTrue(out, out.contains("success=true") && out.contains("migrated_mail=3,"));
        assertEquals("[1tbsAAAA01, 1tbsAAAA02, 1tbsAAAA03]", uids("alice@example.com").toString());
        long mailbox = ServiceFactory.getAccountService().getAccount("alice@example.com").getMainAccountId();
        Integer reports = null;
        for (Folder f : ServiceFactory.getMailboxService().getAllFolder(mailbox).values()) {
            reports = "Projects_Reports".equals(f.getName()) ? f.getFolderId() : reports;
        }
        for (JSONObject mail : target.mails("alice@example.com")) {
            if (mail.getString("uniqueId").equals("1tbsAAAA03")) {
                assertEquals(reports, mail.getInteger("folderId"));
            }
        }
        out = run("testaccount", "alice");
        assertTrue(out, out.contains("migrated_mail=0,"));
        assertEquals(3, target.mails("alice@example.com").size());
    }

    @Test
    public void testredoMigratesEachFailedMailOfTheFailureLogOnce() throws Exception {
        File dir = new File(standIns.source(), "example.com/alice/mails");
        for (String id : new String[] {"01", "03"}) {
            new File(dir, "1tbsAAAA" + id + ".eml").renameTo(new File(dir, id + ".kept"));
        }
        String out = run("testaccount", "alice");
        assertTrue(out, out.contains("migrated_mail=1,"));
        File log = new File(standIns.work(), "logs/migrate.mail.failed.log");
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(lines.toString(), 2, lines.size());
        assertTrue(lines.get(0), lines.get(0).substring(12).startsWith("{\"account\":\"alice@example.com\",\"cmId\":"));
        Files.write(log.toPath(), (lines.get(1) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        for (String id : new String[] {"01", "03"}) {
            new File(dir, id + ".kept").renameTo(new File(dir, "1tbsAAAA" + id + ".eml"));
        }
        out = run("testredo", "logs/migrate.mail.failed.log");
        assertTrue(out, out.contains("cmIds size:2") && out.contains("migrated_mail=2,"));
        assertEquals(3, target.mails("alice@example.com").size());
    }

    @Test
    public void testdomainMigratesTheGivenAccountFromItsStartDay() throws Exception {
        write("all_user", "alice pw 20261103\nbob pw\n");
        String out = run("testdomain", "example.com", "alice@example.com");
        assertTrue(out, out.contains("total_account=1,migrated_account=1,"));
        // 01 came on Nov 2, 03 on Nov 4 (02 on Nov 3, the start day, in one time zone or another)
        Set<String> uids = uids("alice@example.com.move");
        assertTrue(uids.toString(), uids.contains("1tbsAAAA03") && !uids.contains("1tbsAAAA01"));
        assertEquals(0, target.mails("bob@example.com.move").size());
    }

    @Test
    public void forcedomainTakesTheMoveServiceAccountListAndRollbackSwitchesBack() throws Exception {
        String out = run("forcedomain", "example.com", "skipmail");
        assertTrue(out, out.contains("total_account=3,migrated_account=3,"));
        assertEquals(0, target.mails("carol@example.com.move").size());
        out = run("rollback", "example.com");
        assertTrue(out, out.contains("roll back mail system to coremail done"));
        String domain = new String(Files.readAllBytes(new File(standIns.source(), "example.com/domain.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(domain, domain.contains("\"mailSystem\":\"coremail\""));
        out = run("rollback", "other.example");
        assertTrue(out, out.contains("roll back mail system to coremail failed! domain=other.example"));
    }

    @Test
    public void migrateRunsEachDomainOfTheList() throws Exception {
        write("var/domains.list", "example.com\n");
        String out = run("migrate", "var/domains.list");
        assertTrue(out, out.contains("done_count=1"));
        assertEquals("[1tbsCCCC01, 1tbsCCCC02, 1tbsCCCC03]", uids("carol@example.com.move").toString());
        assertEquals("[1tbsBBBB01]", uids("bob@example.com.move").toString());
    }

    @Test
    public void mainsLogInToTheSourceOverHttp() throws Exception {
        for (String to : new String[] {"customer.example/migrate_test", "mail.example/user"}) {
            TargetStoreRule.copyTree(new File(standIns.source(), "example.com/alice").toPath(),
                    new File(standIns.source(), to).toPath());
        }
        String out = standIns.run(HttpFuncCaller.class);
        assertTrue(out, out.contains("isSuccess=true") && out.contains(",1tbsAAAA03"));
        out = standIns.run(LoginUtil.class);
        assertTrue(out, out.contains("getmessage:") && out.contains("<code>S_OK</code>"));
        out = standIns.run(XmlParser.class);
        assertTrue(out, out.contains("{password=123456}"));
    }
}
