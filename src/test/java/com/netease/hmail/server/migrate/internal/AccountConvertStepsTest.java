package com.netease.hmail.server.migrate.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.server.migrate.TargetStoreRule;

/**
 * The steps of an account's migration that run on the conversion path (POP agents, folder-delete
 * sync, the archive move, the scheduled-task clean-up), and the rollback of a failed account, on
 * a copy of the example source store.
 */
public class AccountConvertStepsTest {
    private final TargetStoreRule target = new TargetStoreRule("alice@example.com");
    private final SourceStandIns servers = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(servers);

    private long mailbox() throws Exception {
        return ServiceFactory.getAccountService().getAccount("alice@example.com").getMainAccountId();
    }

    private JSONObject json(String file) throws Exception {
        File f = new File(target.store(), "mailboxes/" + mailbox() + "/" + file);
        return f.exists() ? JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private JSONArray list(String file) throws Exception {
        File f = new File(target.store(), "mailboxes/" + mailbox() + "/" + file);
        return f.exists() ? JSON.parseArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }

    @Test
    public void popAgentsComeWithTheirDecodedPasswordsAndUids() throws Exception {
        String out = servers.run(AccountConvertTest.class, "alice");
        assertTrue(out, out.contains("success=true"));
        JSONArray agents = list("agents.json");
        assertEquals(agents.toString(), 2, agents.size());
        JSONObject pop = agents.getJSONObject(0);
        JSONObject imap = agents.getJSONObject(1);
        assertEquals("homeSecret42", pop.getString("password"));
        assertEquals(110, pop.getIntValue("serverPort"));
        assertEquals(1, pop.getIntValue("folderId"));
        assertEquals("w0rk-Imap!pass", imap.getString("password"));
        int projects = 0;
        for (Folder f : ServiceFactory.getMailboxService().getAllFolder(mailbox()).values()) {
            projects = "Projects".equals(f.getName()) ? f.getFolderId() : projects;
        }
        assertEquals(projects, imap.getIntValue("folderId"));
        JSONObject fetched = json("agentmails.json");
        assertEquals("[UID-0001, UID-0002]", new TreeSet<String>(fetched.getJSONObject(pop.getString("agentId")).keySet()).toString());
        // The imap agent's uids are found under its mixed-case name: the highest is its last uid.
        assertEquals(42, imap.getJSONObject("metaData").getIntValue("imapLastUid"));
        assertEquals("[42]", fetched.getJSONObject(imap.getString("agentId")).keySet().toString());
    }

    private void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void foldersGoneAtTheSourceAreDroppedAndTheArchiveMoves() throws Exception {
        ServiceFactory.getMailboxService().createFolder(mailbox(), "Old", 0);
        write(new File(target.store(), "mailboxes/" + mailbox() + "/archive.json"), "{archiveType:1}");
        String out = servers.run(AccountConvertTest.class, "alice");
        assertTrue(out, out.contains("success=true"));
        for (Folder f : ServiceFactory.getMailboxService().getAllFolder(mailbox()).values()) {
            assertTrue(f.getName(), !"Old".equals(f.getName()));
        }
        assertEquals("example.com", json("archive.json").getString("domain"));
    }

    @Test
    public void afterTheConversionScheduledMailsAreCancelledAtTheSourceAndArchivedAndNewMailsNotifyCapacity() throws Exception {
        assertTrue(servers.run(AccountConvertTest.class, "alice").contains("success=true"));
        long mailId = 0;
        for (JSONObject mail : target.mails("alice@example.com")) {
            mailId = "1tbsAAAA02".equals(mail.getString("uniqueId")) ? mail.getLongValue("mailId") : mailId;
        }
        ServiceFactory.getScheduledTaskService().createScheduledMailTask(mailId, mailbox(), 1893456000000L, "{}");
        write(new File(target.store(), "mailboxes/" + mailbox() + "/archive.json"), "{archiveType:1}");
        File user = new File(servers.source(), "example.com/alice/user.json");
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(user.toPath()), StandardCharsets.UTF_8));
        json.put("scheduled", JSON.parseArray("[{id:'1:1tbsAAAA02'},{id:'1:1tbsAAAA09'}]"));
        write(user, json.toJSONString());
        // a new mail comes to a mailbox past 80% of its limit: the notifier of conf/mailmigrate.xml files a notice
        File dir = new File(servers.source(), "example.com/alice/mails");
        Files.copy(new File(dir, "1tbsAAAA01.eml").toPath(), new File(dir, "1tbsAAAA04.eml").toPath());
        write(new File(dir, "1tbsAAAA04.json"), "{fid:1,receivedDate:1793872800000}");
        write(new File(target.store(), "cos.json"), "{mailBoxSizeLimit:600}");

        String out = servers.run(AccountConvertTest.class, "alice", "converted");
        assertTrue(out, out.contains("success=true"));
        json = JSON.parseObject(new String(Files.readAllBytes(user.toPath()), StandardCharsets.UTF_8));
        assertEquals("[{\"id\":\"1:1tbsAAAA09\"}]", json.getJSONArray("scheduled").toJSONString());
        JSONArray archived = list("archived.json");
        assertEquals(1, archived.size());
        assertEquals(mailId, archived.getJSONObject(0).getLongValue("mailId"));
        String notices = new String(Files.readAllBytes(new File(target.store(), "mailboxes/" + mailbox()
                + "/notices.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(notices, notices.contains("capacity account=alice@example.com count=3/100000 size=544/600"));
    }

    @Test
    public void aFailedAccountIsRolledBack() throws Exception {
        ServiceFactory.getAgentService().createAgentAccount(mailbox(), 1, "old@pop.example.org", "pw",
                "pop.example.org", 110, "old", 90000L, 0L);
        write(new File(target.store(), "mailboxes/" + mailbox() + "/archive.json"), "{archiveType:1}");
        // five mails the source cannot give: the account fails
        File dir = new File(servers.source(), "example.com/alice/mails");
        for (int i = 5; i < 10; i++) {
            write(new File(dir, "1tbsAAAA0" + i + ".json"), "{fid:1,receivedDate:179387280000" + i + "}");
        }
        String out = servers.run(MigrateService.class, "testaccount", "alice");
        assertTrue(out, out.contains("success=false"));
        assertEquals(0, list("agents.json").size());
        assertEquals(0, json("archive.json").getIntValue("archiveType"));
    }
}
