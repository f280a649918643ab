package com.netease.hmail.server.migrate.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.springframework.mock.web.MockServletConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.cm.GetDomainRequest;
import com.netease.hmail.server.migrate.cm.GetDomainResponse;
import com.tebie.cmapp.ajxvr.AJServlet;

/**
 * The conversion path of the account worker (setConvert(true), as the domain worker sets it in
 * internal.Migrate's convert round) for the example account carol, which carries contacts and
 * groups, tags, delivery history, a scheduled mail and a removed mail.
 */
public class AccountConvertTest {
    private final TargetStoreRule target = new TargetStoreRule("carol@example.com");
    private final SourceStandIns standIns = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns);

    /**
     * Child JVM: builds the worker for args[0] as the domain worker does, with setConvert(true) (and,
     * with a second argument, after the mail system was converted: setConverted(true)), and runs it.
     */
    public static void main(String[] args) throws Exception {
        SysConfig.init("conf/hmail_rpc.xml");
        ServiceFactory.initialize();
        MockServletConfig config = new MockServletConfig();
        config.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-Migrate");
        AJServlet servlet = new AJServlet();
        servlet.init(config);
        AccountMigrateWorker worker = new AccountMigrateWorker(args[0], new CMProviderWithServlet(servlet),
                SysConfig.getMigrateDomain(), SysConfig.getHmailDomain());
        GetDomainRequest domain = new GetDomainRequest();
        domain.setDomain(SysConfig.getMigrateDomain());
        worker.setCmDomainID(((GetDomainResponse) domain.execute()).getDomainID());
        worker.setConvert(true);
        worker.setConverted(args.length > 1);
        worker.setMailMigrateExecService(Migrate.newMailExecutor(2));
        worker.setHighMailMigrateExecService(Migrate.newMailExecutor(2));
        worker.setMailPoolSize(2);
        worker.setHighMailPoolSize(2);
        AccountMigrateResult result = worker.call();
        System.out.println(result);
        System.exit(0);
    }

    private JSONArray list(String name) throws Exception {
        File f = new File(target.store(), "mailboxes/" + mailbox + "/" + name);
        return JSON.parseArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private long mailbox;
    /** Target mail id and meta by source mail id. */
    private final Map<String, Long> ids = new HashMap<String, Long>();
    private final Map<String, JSONObject> metas = new HashMap<String, JSONObject>();

    private void convert() throws Exception {
        String out = standIns.run(AccountConvertTest.class, "carol");
        assertTrue(out, out.contains("success=true"));
        mailbox = ServiceFactory.getAccountService().getAccount("carol@example.com").getMainAccountId();
        for (File f : new File(target.store(), "mailboxes/" + mailbox + "/mails").listFiles((d, n) -> n.endsWith(".json"))) {
            JSONObject meta = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            ids.put(meta.getString("uniqueId"), meta.getLong("mailId"));
            metas.put(meta.getString("uniqueId"), meta);
        }
    }

    private JSONObject find(JSONArray list, String key, Object value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getJSONObject(i).get(key))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + list);
    }

    @Test
    public void convertsContactsTagsDeliveryHistoryScheduledAndRemovedMailsThenSyncsRemovals() throws Exception {
        convert();
        JSONObject contacts = JSON.parseObject(new String(Files.readAllBytes(new File(target.store(),
                "mailboxes/" + mailbox + "/contacts.json").toPath()), StandardCharsets.UTF_8));
        long friends = find(contacts.getJSONArray("groups"), "name", "Friends").getLongValue("groupId");
        JSONObject dave = find(contacts.getJSONArray("contacts"), "name", "Dave");
        assertEquals("[" + friends + "]", dave.getJSONArray("groupIds").toString());
        assertEquals("555-0101", dave.getJSONObject("attrs").getString("cellTel"));

        // Tags keep color and visibility, and mark the mails the source tags with them.
        JSONArray tags = list("tags.json");
        JSONObject urgent = find(tags, "tagName", "urgent");
        JSONObject later = find(tags, "tagName", "later");
        assertEquals(2, urgent.getIntValue("color"));
        assertEquals(false, urgent.getBooleanValue("hide"));
        assertEquals(true, later.getBooleanValue("hide"));
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList(ids.get("1tbsCCCC01"), ids.get("1tbsCCCC02"))),
                new java.util.HashSet<Object>(urgent.getJSONArray("mailIds").toJavaList(Long.class)));
        assertEquals("[" + ids.get("1tbsCCCC01") + "]", later.getJSONArray("mailIds").toString());

        // A delivery record goes with its sent mail; one without a mail is kept without one.
        JSONArray history = list("deliverystatus.json");
        assertEquals(2, history.size());
        assertEquals(ids.get("1tbsCCCC02"), find(history, "deliveryUid", "t1").getLong("mailId"));
        JSONObject lost = find(history, "deliveryUid", "t2");
        assertEquals(null, lost.get("mailId"));
        assertEquals(3, lost.getIntValue("deliveryCount"));

        // The scheduled mail is sent at the scheduled date, not at its sent date.
        JSONArray scheduled = list("scheduled.json");
        assertEquals(1, scheduled.size());
        assertEquals(ids.get("1tbsCCCC03"), scheduled.getJSONObject(0).getLong("mailId"));
        assertEquals(1893456000000L, scheduled.getJSONObject(0).getLongValue("scheduledTime"));

        // The mail removed at the source is migrated removed, with its removal record.
        assertTrue(metas.get("1tbsCCCC04").getBooleanValue("removed"));
        JSONObject record = find(list("delhistory.json"), "mailId", ids.get("1tbsCCCC04").intValue());
        assertEquals("Cheap watches", record.getString("subject"));

        // At the source one mail is removed by POP (precode 101) and the removed one restored; a
        // second run follows both and adds nothing twice.
        File dir = new File(standIns.source(), "example.com/carol");
        JSONObject user = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "user.json").toPath()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        user.put("deleteLog", JSON.parseArray("[{mid:'1tbsCCCC01',ip:'192.0.2.7',precode:101,time:" + (now - 2 * 86400000L)
                + "},{mid:'1tbsCCCC04',ip:'192.0.2.7',precode:104,time:" + (now - 3 * 86400000L) + ",restored:"
                + (now - 86400000L) + "}]"));
        Files.write(new File(dir, "user.json").toPath(), user.toJSONString().getBytes(StandardCharsets.UTF_8));
        for (String mid : new String[] {"1tbsCCCC01", "1tbsCCCC04"}) {
            File f = new File(dir, "mails/" + mid + ".json");
            JSONObject meta = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            meta.put("deleted", !meta.getBooleanValue("deleted"));
            Files.write(f.toPath(), meta.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        convert();
        assertTrue(metas.get("1tbsCCCC01").getBooleanValue("removed"));
        assertEquals(MailDelRecordType.RM_TYPE_POP3.getValue(), metas.get("1tbsCCCC01").getIntValue("removeType"));
        assertEquals(false, metas.get("1tbsCCCC04").getBooleanValue("removed"));
        assertEquals(4, new File(target.store(), "mailboxes/" + mailbox + "/mails").list((d, n) -> n.endsWith(".json")).length);
        assertEquals(2, list("deliverystatus.json").size());
        assertEquals(2, list("tags.json").size());
        assertEquals(1, list("scheduled.json").size());
    }
}
