package com.netease.hmail.server.migrate.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Domain;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.ScratchDbRule;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.utils.ym.DomainAdminDbHelper;
import com.netease.hmail.server.utils.ym.YmAccountDigest;
import com.tebie.cmapp.ajxvr.AJServlet;

import stub.TargetStore;

/**
 * The mail list team@example.org of the admin DB (conf/sql/ym.sql: members dave and erin) made in
 * the target from its members' migration results.
 */
public class MailListAccountMigrateWorkerTest {
    private final TargetStoreRule target = new TargetStoreRule();
    private final ScratchDbRule adminDb = new ScratchDbRule("ym");
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(adminDb);

    private AccountMigrateResult call(Map<Long, AccountMigrateResult> results, Domain domain, boolean inHmail)
            throws Exception {
        DomainAdminDbHelper db = DomainAdminDbHelper.getDefaultInstance();
        db.setDomainDbUrl("jdbc:mysql://127.0.0.1:3306/" + adminDb.name() + "?user=root");
        YmAccountDigest team = db.getAccountInfos("example.org").get(2);
        MailListAccountMigrateWorker worker = new MailListAccountMigrateWorker(team, 3L, results, domain,
                new CMProviderWithServlet(new AJServlet()));
        worker.setAlreadyInHmail(inHmail);
        return worker.call();
    }

    private static AccountMigrateResult result(String name) {
        AccountMigrateResult r = new AccountMigrateResult();
        r.setAccountName(name);
        return r;
    }

    @Test
    public void makesTheListOfItsMembersAndReplacesThemOnceInTheTarget() throws Exception {
        Domain domain = ServiceFactory.getDomainService().createDomainForMigrate("example.org");
        Map<Long, AccountMigrateResult> results = new HashMap<Long, AccountMigrateResult>();
        results.put(4L, result("dave@example.org"));
        // a member without a result stops the list
        assertTrue(String.valueOf(call(results, domain, false).getCause()).contains("ym_account_id=5"));

        results.put(5L, result("erin@example.org"));
        assertTrue(call(results, domain, false).isSuccess());
        JSONObject list = TargetStore.readObject(TargetStore.accountFile("team@example.org"));
        assertEquals("MAIL_LIST", list.getString("accountType"));
        assertEquals("[\"dave@example.org\",\"erin@example.org\"]", list.getString("members"));

        results.put(4L, result("erin@example.org"));
        assertTrue(call(results, domain, true).isSuccess());
        list = TargetStore.readObject(TargetStore.accountFile("team@example.org"));
        assertEquals("[\"erin@example.org\"]", list.getString("members"));
    }
}
