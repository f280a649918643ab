package com.netease.hmail.server.migrate.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.server.migrate.MigrateConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailMigrateServerTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

import stub.TargetStore;

public class ConfigMigrateServerTest {
    @Rule
    public TargetStoreRule store = new TargetStoreRule("alice@example.com", "bob@example.com");

    /** Loads the index lines as ConfigMigrateServer does: a task per index file, configured from the config. */
    private void load(String... lines) throws Exception {
        MigrateConfig config = MailMigrateServerTest.config(store, "", lines);
        for (File file : new File(config.getIndexPath()).listFiles()) {
            ConfigMigrateTask task = new ConfigMigrateTask();
            task.setIndexPath(file.getAbsolutePath());
            task.setMigrateDomainName(config.isTest() ? config.getTestDomainName() : config.getMigrateDomainName());
            assertNotNull(task.call());
        }
    }

    private JSONObject lists(String address) throws Exception {
        JSONObject mailbox = TargetStore.readObject(new File(TargetStore.mailboxDir(
                ServiceFactory.getAccountService().getAccount(address).getMainAccountId()), "mailbox.json"));
        mailbox.remove("folders");
        return mailbox;
    }

    @Test
    public void addsEachEmailToTheAccountsBlackOrWhiteList() throws Exception {
        load("alice@old.example\t7\tspam@x.example\t0", "alice\t7\tfriend@x.example\t1", "bob\t8\tboss@x.example\t1");

        assertEquals(JSON.parseObject("{blackList:['spam@x.example'],whiteList:['friend@x.example']}"),
                lists("alice@example.com"));
        assertEquals(JSON.parseObject("{blackList:[],whiteList:['boss@x.example']}"), lists("bob@example.com"));
    }

    /** A bad flag, an unknown account, a short line and the email "null" add nothing; the other lines load. */
    @Test
    public void badLinesAreSkipped() throws Exception {
        load("alice\t7\tx@x.example\t2", "nobody\t9\ty@x.example\t0", "alice\tz@x.example\t0", "alice\t7\tNULL\t1",
                "", "alice\t7\tok@x.example\t0");

        assertEquals(JSON.parseObject("{blackList:['ok@x.example'],whiteList:[]}"), lists("alice@example.com"));
    }
}
