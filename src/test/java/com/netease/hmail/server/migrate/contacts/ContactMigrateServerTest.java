package com.netease.hmail.server.migrate.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.PersonalContactService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.contacts.PersonalContact;
import com.netease.hmail.dao.contacts.PersonalGroup;
import com.netease.hmail.server.migrate.MigrateConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailMigrateServerTest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import stub.TargetStore;

public class ContactMigrateServerTest {
    private static final PersonalContactService SERVICE = ServiceFactory.getPersonalContactService();

    @Rule
    public TargetStoreRule store = new TargetStoreRule("alice@example.com", "bob@example.com");

    /** Loads the index lines as ContactMigrateServer does: a task per index file, configured from the config. */
    private void load(String... lines) throws Exception {
        MigrateConfig config = MailMigrateServerTest.config(store, "", lines);
        for (File file : new File(config.getIndexPath()).listFiles()) {
            ContactMigrateTask task = new ContactMigrateTask();
            task.setIndexPath(file.getAbsolutePath());
            task.setMigrateDomainName(config.isTest() ? config.getTestDomainName() : config.getMigrateDomainName());
            assertNotNull(task.call());
        }
    }

    /** The account's contacts by name (the service lists only those without groups, so contacts.json is read). */
    static Map<String, PersonalContact> contacts(String address) throws Exception {
        Account account = ServiceFactory.getAccountService().getAccount(address);
        File book = new File(TargetStore.mailboxDir(account.getMainAccountId()), "contacts.json");
        Map<String, PersonalContact> byName = new LinkedHashMap<String, PersonalContact>();
        for (PersonalContact c : JSON.parseArray(TargetStore.readObject(book).getString("contacts"),
                PersonalContact.class)) {
            byName.put(c.getName(), c);
        }
        return byName;
    }

    /** Group name to id, read through the contact service. */
    static Map<String, Long> groups(String address) throws Exception {
        Account account = ServiceFactory.getAccountService().getAccount(address);
        Map<String, Long> byName = new LinkedHashMap<String, Long>();
        for (PersonalGroup g : SERVICE.getAllGroups(account.getId(), address)) {
            byName.put(g.getName(), g.getGroupId());
        }
        return byName;
    }

    @Test
    public void storesContactsWithTheirGroupsInTheAccountsAddressBook() throws Exception {
        load("{account:'alice@old.example',contactName:'Bob',contactGroups:['Friends','Work'],"
                + "contactElement:{ei:'bob@x.example',tm:'138'}}",
                "{account:'alice',contactName:'Carol',contactGroups:['Friends'],contactElement:{ei:'carol@x.example'}}",
                "{account:'bob',contactName:'Dan',contactElement:{ei:'dan@x.example'}}");

        Map<String, Long> groups = groups("alice@example.com");
        assertEquals(Arrays.asList("Friends", "Work"), Arrays.asList(groups.keySet().toArray()));
        Map<String, PersonalContact> alice = contacts("alice@example.com");
        assertEquals(Arrays.asList("Bob", "Carol"), Arrays.asList(alice.keySet().toArray()));
        assertEquals(JSON.parseObject("{email:'bob@x.example',cellTel:'138'}"), alice.get("Bob").getAttrs());
        assertEquals(Arrays.asList(groups.get("Friends"), groups.get("Work")), alice.get("Bob").getGroupIds());
        assertEquals(Arrays.asList(groups.get("Friends")), alice.get("Carol").getGroupIds());
        Account bob = ServiceFactory.getAccountService().getAccount("bob@example.com");
        List<PersonalContact> dan = SERVICE.getContactsWithoutGroupsByAccountId(bob.getId(), "bob@example.com");
        assertEquals("Dan", dan.get(0).getName());
        assertEquals(1, dan.size());
    }

    /** Which attribute each code fills, and which code wins when two fill the same attribute. */
    @Test
    public void codesMapToAttributes() throws Exception {
        load("{account:'alice',contactName:'Eve',contactElement:{ac:'Work St',ao:'Other St',ah:'Home St',tf:'F1',"
                + "tg:'F2',th:'H1',to:'H2',tc:'W1',tm:'M1',db:'1990-01-02',da:'2010-05-01',sw:'w.example',"
                + "sh:'h.example',iq:'123',ec:'e@x.example',ci:'Org',zc:'310000',ri:'note',ni:'nick',pm:'mum'}}",
                "{account:'alice',contactName:'Fay',contactElement:{ao:'Other St',to:'H2',tg:'F2',sb:'blog.example',"
                + "do:'2011-06-01',is:'fay.s',eh:'f@x.example',db:'bad'}}");

        JSONObject eve = JSON.parseObject("{workAddress:'Work St',homeAddress:'Home St',workFax:'F1',homeTel:'H1',"
                + "workTel:'W1',cellTel:'M1',memorialDay:'anniversary:2010-05-01;',url:'h.example',im:'qq:123;',"
                + "backupMailbox:'e@x.example;',orgName:'Org',homeZipcode:'310000',remarks:'note'}");
        eve.put("birthday", new SimpleDateFormat("yyyy-MM-dd").parse("1990-01-02").getTime());
        Map<String, PersonalContact> alice = contacts("alice@example.com");
        assertEquals(eve, alice.get("Eve").getAttrs());
        assertEquals(JSON.parseObject("{workAddress:'Other St',homeTel:'H2',workFax:'F2',url:'blog.example',"
                + "memorialDay:'other:2011-06-01;',im:'skype:fay.s;',backupMailbox:'f@x.example;'}"),
                alice.get("Fay").getAttrs());
    }

    /** An unknown account and a line that is no JSON don't land; a code of three letters drops only that element. */
    @Test
    public void badLinesAreDropped() throws Exception {
        load("{account:'nobody',contactName:'X',contactGroups:['G'],contactElement:{ei:'x@x.example'}}", "not json",
                "{account:'alice',contactName:'Bad',contactElement:{eix:'x@x.example'}}",
                "{account:'alice',contactName:'Good',contactElement:{ei:'g@x.example'}}");

        Map<String, PersonalContact> alice = contacts("alice@example.com");
        assertEquals(Arrays.asList("Bad", "Good"), Arrays.asList(alice.keySet().toArray()));
        assertEquals(JSON.parseObject("{}"), alice.get("Bad").getAttrs());
        assertEquals(0, groups("alice@example.com").size());
    }
}
