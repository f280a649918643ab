package com.netease.hmail.server.migrate.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.server.migrate.TargetStoreRule;

/**
 * testaccount on a copy of the example source store (examples/source), with the stand-in server
 * and socket API in this JVM and the job in a child JVM whose conf/ points at them (SourceStandIns).
 */
public class MigrateServiceTest {
    private final TargetStoreRule target = new TargetStoreRule("alice@example.com", "bob@example.com");
    private final SourceStandIns standIns = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns);

    private String testaccount(String user) throws Exception {
        return standIns.run(MigrateService.class, "testaccount", user);
    }

    /** The migrated mails by their source id. */
    private Map<String, JSONObject> mails(String address) throws Exception {
        Map<String, JSONObject> byUid = new TreeMap<String, JSONObject>();
        for (JSONObject mail : target.mails(address)) {
            byUid.put(mail.getString("uniqueId"), mail);
        }
        return byUid;
    }

    @Test
    public void migratesFoldersMailsAndSettingsThenOnlyWhatIsNew() throws Exception {
        String out = testaccount("alice");
        assertTrue(out, out.contains("success=true"));
        long mailbox = ServiceFactory.getAccountService().getAccount("alice@example.com").getMainAccountId();
        Map<String, Integer> folders = new TreeMap<String, Integer>();
        for (Folder f : ServiceFactory.getMailboxService().getAllFolder(mailbox).values()) {
            folders.put(f.getName(), f.getFolderId());
        }
        // The nested source folder is flattened under its parent's name.
        assertTrue(folders.toString(), folders.containsKey("Projects") && folders.containsKey("Projects_Reports"));

        Map<String, JSONObject> mails = mails("alice@example.com");
        assertEquals(mails.keySet().toString(), 3, mails.size());
        JSONObject plan = mails.get("1tbsAAAA02");
        assertEquals(folders.get("Projects"), plan.getInteger("folderId"));
        assertEquals(0x1 | 0x20 | 0x400, plan.getLongValue("flags")); // read, replied, flagged
        assertEquals(1, plan.getIntValue("priority"));
        assertEquals(1793700000000L, plan.getLongValue("arrivalTime"));
        assertEquals(folders.get("Projects_Reports"), mails.get("1tbsAAAA03").getInteger("folderId"));
        assertEquals(Integer.valueOf(1), mails.get("1tbsAAAA01").getInteger("folderId"));

        JSONObject box = JSON.parseObject(new String(Files.readAllBytes(
                new File(target.store(), "mailboxes/" + mailbox + "/mailbox.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("Alice", box.getJSONObject("mailSettings").getString("true_name"));
        assertEquals(30, box.getJSONObject("clientOptions").getIntValue("pop-limit-day"));
        // junkfilter 1, keepspamdays 0, junkpic 2; refuselist and safelist.
        assertEquals("[MIDDLE, DESTROY, DISABLE_ALL]", Arrays.asList(box.get("antiSpamLevel"),
                box.get("antiSpamDispose"), box.get("picturesSafeLevel")).toString());
        assertEquals("[\"spam@bad.example\"][\"boss@example.com\"]", box.getString("blackList") + box.getString("whiteList"));
        // The rule (from contains, size >=, move) and the old-style auto-reply (system rule -100).
        JSONObject rule = JSON.parseObject(new String(Files.readAllBytes(
                new File(target.store(), "mailboxes/" + mailbox + "/rules.json").toPath()), StandardCharsets.UTF_8));
        JSONObject filter = JSON.parseArray(rule.getString("filterRules")).getJSONObject(0);
        assertEquals("GE", filter.getJSONArray("conditions").getJSONObject(1).getString("op"));
        assertEquals(folders.get("Projects"), filter.getJSONArray("actions").getJSONObject(0).getInteger("folderId"));
        JSONObject reply = JSON.parseArray(rule.getString("systemFilters")).getJSONObject(0);
        assertEquals(-100, reply.getIntValue("id"));
        assertEquals(false, reply.getBooleanValue("disable"));
        assertEquals("Away until Monday", reply.getJSONArray("actions").getJSONObject(0).getString("content"));

        // A second run migrates only the mail that came since; a flag sent as false stays unset.
        File dir = new File(standIns.source(), "example.com/alice/mails");
        Files.copy(new File(dir, "1tbsAAAA01.eml").toPath(), new File(dir, "1tbsAAAA04.eml").toPath());
        Files.write(new File(dir, "1tbsAAAA04.json").toPath(), ("{fid:1,receivedDate:1793872800000,"
                + "flags:{read:false,forwarded:true},label0:2}").getBytes(StandardCharsets.UTF_8));
        out = testaccount("alice");
        assertTrue(out, out.contains("migrated_mail=1,"));
        mails = mails("alice@example.com");
        assertEquals(4, mails.size());
        assertEquals(0x40, mails.get("1tbsAAAA04").getLongValue("flags"));
        assertEquals(2, mails.get("1tbsAAAA04").getIntValue("label"));
    }

    @Test
    public void aMailTheSourceCannotGiveFailsAloneAndComesOnTheNextRun() throws Exception {
        File eml = new File(standIns.source(), "example.com/alice/mails/1tbsAAAA03.eml");
        byte[] data = Files.readAllBytes(eml.toPath());
        eml.delete();
        String out = testaccount("alice");
        assertTrue(out, out.contains("migrated_mail=2,"));
        assertEquals("[1tbsAAAA01, 1tbsAAAA02]", mails("alice@example.com").keySet().toString());
        Files.write(eml.toPath(), data);
        out = testaccount("alice");
        assertTrue(out, out.contains("migrated_mail=1,"));
        assertEquals(3, mails("alice@example.com").size());
    }

    @Test
    public void theTestModeLimitStopsThePageAtThatManyMails() throws Exception {
        String out = standIns.run(MigrateService.class, "testaccount", "alice", "alice", "2");
        assertTrue(out, out.contains("migrated_mail=2,"));
        assertEquals(2, mails("alice@example.com").size());
    }

    @Test
    public void anUnknownSourceAccountFails() throws Exception {
        String out = testaccount("nobody");
        assertTrue(out, out.contains("success=false"));
    }
}
