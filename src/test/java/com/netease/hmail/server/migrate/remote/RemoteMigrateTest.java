package com.netease.hmail.server.migrate.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.ScratchDbRule;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.internal.SourceStandIns;

/**
 * The remote jobs (migration through the target's RPC) on a copy of the example source store,
 * with the stand-in server in this JVM, the jobs in a child JVM, and the source's scheduled-mail
 * table in a scratch database.
 */
public class RemoteMigrateTest {
    private final TargetStoreRule target = new TargetStoreRule("alice@example.com", "bob@example.com",
            "carol@example.com");
    private final SourceStandIns standIns = new SourceStandIns(target);
    private final ScratchDbRule cm = new ScratchDbRule("cm");
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns).around(cm);

    private String run(Class<?> main, String... args) throws Exception {
        standIns.setting("url", "jdbc:mysql://127.0.0.1:3306/" + cm.name() + "?useSSL=false");
        return standIns.run(main, args);
    }

    private Map<String, JSONObject> mails(String address) throws Exception {
        Map<String, JSONObject> byUid = new TreeMap<String, JSONObject>();
        for (JSONObject mail : target.mails(address)) {
            byUid.put(mail.getString("uniqueId"), mail);
        }
        return byUid;
    }

    private JSONObject stored(int mailbox, String file) throws Exception {
        return JSON.parseObject(read(new File(target.store(), "mailboxes/" + mailbox + "/" + file)));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void testaccountMigratesThroughRpcThenResumesFromTheLog() throws Exception {
        long tomorrow = System.currentTimeMillis() + 86400000L;
        // the program reads the DATETIME as a wall-clock time of its own zone
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(standIns.zone());
        cm.insert("cm_timedsend", new Object[] {"1:1tbsCCCC03", "carol@example.com", df.format(new Date(tomorrow))});
        String out = run(MigrateService.class, "testaccount", "carol");
        assertTrue(out, out.contains("success=true") && out.contains("migrated_mail=3,"));
        Map<String, JSONObject> mails = mails("carol@example.com");
        assertEquals("[1tbsCCCC01, 1tbsCCCC02, 1tbsCCCC03]", mails.keySet().toString());
        JSONObject draft = mails.get("1tbsCCCC03");
        assertEquals(Integer.valueOf(2), draft.getInteger("folderId"));
        assertEquals(0x1 | 0x2 | 0x80, draft.getLongValue("flags")); // read, scheduled, draft
        assertEquals(1796200000000L, draft.getLongValue("arrivalTime"));
        // the scheduled mail gets its task; the delivery record of the sent mail its mail id
        JSONArray tasks = JSON.parseArray(read(new File(target.store(), "mailboxes/3/scheduled.json")));
        assertEquals(draft.getLong("mailId"), tasks.getJSONObject(0).getLong("mailId"));
        assertEquals(tomorrow / 1000 * 1000, tasks.getJSONObject(0).getLongValue("scheduledTime"));
        assertEquals("showOneRcpt", tasks.getJSONObject(0).getString("parameter"));
        JSONArray history = JSON.parseArray(read(new File(target.store(), "mailboxes/3/deliverystatus.json")));
        assertEquals(mails.get("1tbsCCCC02").getLong("mailId"), history.getJSONObject(0).getLong("mailId"));
        assertEquals(null, history.getJSONObject(1).getLong("mailId"));
        JSONObject book = stored(3, "contacts.json");
        assertEquals("Friends", book.getJSONArray("groups").getJSONObject(0).getString("name"));
        JSONObject dave = book.getJSONArray("contacts").getJSONObject(0);
        assertEquals("555-0101", dave.getJSONObject("attrs").getString("TEL;CELL"));
        assertEquals(book.getJSONArray("groups").getJSONObject(0).getLong("groupId"), dave.getJSONArray("groupIds").getLong(0));

        // the second run starts at the last mail of the log (a scheduled one is kept apart): only a newer one comes
        File dir = new File(standIns.source(), "example.com/carol/mails");
        Files.copy(new File(dir, "1tbsCCCC01.eml").toPath(), new File(dir, "1tbsCCCC05.eml").toPath());
        Files.write(new File(dir, "1tbsCCCC05.json").toPath(),
                "{fid:1,receivedDate:1796300000000,flags:{forwarded:true},priority:5}".getBytes(StandardCharsets.UTF_8));
        out = run(MigrateService.class, "testaccount", "carol");
        assertTrue(out, out.contains("last receive time = 1796100000000") && out.contains("migrated_mail=1,"));
        JSONObject added = mails("carol@example.com").get("1tbsCCCC05");
        assertEquals(0x40, added.getLongValue("flags"));
        assertEquals(5, added.getIntValue("priority"));
    }

    @Test
    public void settingsRulesAndFolderMapping() throws Exception {
        File userFile = new File(standIns.source(), "example.com/alice/user.json");
        JSONObject user = JSON.parseObject(read(userFile));
        // a user folder named as a target system folder, and a rule that continues
        user.getJSONArray("folders").add(JSON.parse("{id:103,name:'drafts',parentId:0}"));
        user.getJSONArray("rules").add(JSON.parse("{id:2,name:'news',continue:true,condictions:[{field:'subject',"
                + "operator:'contains',operand:'news'}],actions:[{type:'move',params:{target:101}}]}"));
        Files.write(userFile.toPath(), user.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = run(MigrateService.class, "testaccount", "alice");
        assertTrue(out, out.contains("success=true") && out.contains("migrated_mail=3,"));

        JSONObject box = stored(1, "mailbox.json");
        assertEquals(7, box.getJSONArray("folders").size()); // 5 system folders, Projects, Projects_Reports
        assertEquals("[\"spam@bad.example\"][\"boss@example.com\"]", box.getString("blackList") + box.getString("whiteList"));
        assertEquals("Alice", box.getJSONObject("mailSettings").getString("true_name"));
        JSONArray signs = JSON.parseArray(read(new File(target.store(), "mailboxes/1/signatures.json")));
        assertEquals("Alice, Example Ltd.", signs.getJSONObject(0).getString("content"));
        assertEquals(signs.getJSONObject(0).getLong("id"), box.getJSONObject("mailSettings").getLong("signatureId"));
        JSONObject rule = stored(1, "rules.json");
        JSONObject reply = JSON.parseArray(rule.getString("systemFilters")).getJSONObject(0);
        assertEquals("Away until Monday", reply.getJSONArray("actions").getJSONObject(0).getString("content"));
        // the size >= rule has no operator here and is dropped; the other keeps its flags
        JSONArray filters = JSON.parseArray(rule.getString("filterRules"));
        assertEquals(1, filters.size());
        assertTrue(filters.getJSONObject(0).getBooleanValue("continue"));
        assertFalse(filters.getJSONObject(0).getBooleanValue("disable"));
        assertEquals(100, filters.getJSONObject(0).getJSONArray("actions").getJSONObject(0).getIntValue("folderId"));
        assertEquals(Integer.valueOf(100), mails("alice@example.com").get("1tbsAAAA02").getInteger("folderId"));
        // the POP agent without a name is named after its user part
        JSONArray agents = JSON.parseArray(read(new File(target.store(), "mailboxes/1/agents.json")));
        assertEquals(2, agents.size());
        Map<String, String> names = new TreeMap<String, String>();
        for (int i = 0; i < agents.size(); i++) {
            names.put(agents.getJSONObject(i).getString("serverAddress"), agents.getJSONObject(i).getString("name"));
        }
        assertEquals("{imap.example.net=work, pop.example.org=Alice.Home}", names.toString());
    }

    /** After a full page (200 in test mode) of mails of one received time, the later mails come in a larger page. */
    @Test
    public void aFullPageOfOneReceivedTimeIsFollowedByTheRest() throws Exception {
        File dir = new File(standIns.source(), "example.com/bob/mails");
        for (int i = 0; i < 201; i++) {
            Files.copy(new File(dir, "1tbsBBBB01.eml").toPath(), new File(dir, "1tbsPAGE" + i + ".eml").toPath());
            Files.copy(new File(dir, "1tbsBBBB01.json").toPath(), new File(dir, "1tbsPAGE" + i + ".json").toPath());
        }
        String out = run(MigrateService.class, "testaccount", "bob");
        assertTrue(out, out.contains("success=true"));
        assertEquals(202, mails("bob@example.com").size());
    }

    @Test
    public void anAccountTheTargetLacksFails() throws Exception {
        TargetStoreRule.copyTree(new File(standIns.source(), "example.com/carol").toPath(),
                new File(standIns.source(), "example.com/dave").toPath());
        String out = run(MigrateService.class, "testaccount", "dave");
        assertTrue(out, out.contains("success=false") && out.contains("FA_USER_NOT_FOUND"));
    }

    @Test
    public void everyAccountOfTheListUntilTheEndTime() throws Exception {
        Files.write(new File(standIns.work(), "var/accounts.list").toPath(),
                "alice\nbob@example.com\ncarol\n".getBytes(StandardCharsets.UTF_8));
        standIns.setting("end-execute-time", "2000-01-01 00:00:00");
        String out = run(MigrateService.class);
        assertTrue(out, out.contains("done_count=0"));
        standIns.setting("end-execute-time", "0");
        out = run(MigrateService.class);
        assertTrue(out, out.contains("done_count=3"));
        assertEquals(1, mails("bob@example.com").size());
        assertEquals(3, mails("alice@example.com").size());
    }

    @Test
    public void catmailPrintsTheSourceMailInfo() throws Exception {
        TargetStoreRule.copyTree(new File(standIns.source(), "example.com").toPath(),
                new File(standIns.source(), "mail.campus.example").toPath());
        stub.TargetStore.createAccount("alice@qy.tenant.example");
        String out = run(MigrateService.class, "catmail", "alice", "1tbsAAAA02");
        assertTrue(out, out.contains("code=S_OK") && out.contains("\"id\":\"1tbsAAAA02\""));
    }

    @Test
    public void errMailRedoMigratesTheFailedMailsNotYetRedone() throws Exception {
        File eml = new File(standIns.source(), "example.com/alice/mails/1tbsAAAA02.eml");
        byte[] data = Files.readAllBytes(eml.toPath());
        eml.delete();
        String out = run(MigrateService.class, "testaccount", "alice");
        assertTrue(out, out.contains("migrated_mail=2,"));
        File failed = new File(standIns.work(), "logs/migrate.mail.failed.log");
        assertTrue(read(failed).contains("\"cmId\":\"1tbsAAAA02\""));
        Files.write(eml.toPath(), data);
        out = run(ErrMailMigrateService.class, failed.getPath());
        assertTrue(out, out.contains("done_count=1"));
        assertEquals(3, mails("alice@example.com").size());
        File done = new File(standIns.work(), "done.log");
        Files.copy(new File(standIns.work(), "logs/migrate.err.redo.success.log").toPath(), done.toPath());
        out = run(ErrMailMigrateService.class, failed.getPath(), done.getPath());
        assertTrue(out, out.contains("done_count=0"));
        assertEquals(3, mails("alice@example.com").size());
    }

    @Test
    public void migratedMailLogAndInfoMains() throws Exception {
        run(MigratedMailLog.class);
        assertTrue(new File(standIns.work(), "test.data").exists());
        File[] logs = new File(standIns.work(), "var/migrated").listFiles();
        assertEquals(1, logs.length);
        Files.copy(logs[0].toPath(), new File(standIns.work(), "mail.test").toPath());
        String out = run(MigratedMailInfo.class);
        assertTrue(out, out.contains("user@college.example"));
    }
}
