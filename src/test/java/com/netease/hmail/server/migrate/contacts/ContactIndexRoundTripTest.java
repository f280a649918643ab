package com.netease.hmail.server.migrate.contacts;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.contacts.PersonalContact;
import com.netease.hmail.dao.contacts.PersonalGroup;
import com.netease.hmail.server.migrate.MigrateConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.utils.winmail.WinmailContactsMigrateUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import stub.TargetStore;

/** Contacts written by a group A tool (Winmail) loaded by ContactMigrateTask into the target store. */
public class ContactIndexRoundTripTest {
    private static final String ALICE = "alice@example.com";

    @Rule
    public TargetStoreRule target = new TargetStoreRule(ALICE);

    @After
    public void tearDown() {
        new File("contact.migrate.index").delete();
    }

    /** A Winmail store: alice's address.dat with two groups and two contacts, one with every field the tool reads. */
    private String store() throws Exception {
        File dat = new File(target.getRoot(), "winmail/alice/address.dat");
        dat.getParentFile().mkdirs();
        Files.write(dat.toPath(), ("<address><addressgroup><item><name>朋友</name><member>bo@x.example</member></item>"
                + "<item><name>Work</name><member>bo@x.example</member><member>cy@x.example</member></item></addressgroup>"
                + "<addressbook><item><name>张博</name><email>bo@x.example</email><mobile>138</mobile><phone>0571-1</phone>"
                + "<fax>0571-2</fax><address>Work St</address><zipcode>310000</zipcode><company>ACME</company>"
                + "<depart>IT</depart><homephone>0571-3</homephone><homeaddress>Home Rd</homeaddress><im>bo-im</im>"
                + "<url>http://bo.example</url><email1>bo2@x.example</email1><birthday>1990-01-02</birthday>"
                + "<memo>hi</memo></item><item><name>Cy</name><email>cy@x.example</email></item></addressbook></address>")
                .getBytes("UTF-8"));
        return dat.getParentFile().getParent();
    }

    /** Loads the index as ContactMigrateServer sets up a task; alice's contacts by name, with their group names. */
    private Map<String, JSONObject> load(File index) throws Exception {
        MigrateConfig config = new MigrateConfig("conf/mailmigrate.xml");
        config.init();
        ContactMigrateTask task = new ContactMigrateTask();
        task.setIndexPath(index.getAbsolutePath());
        task.setMigrateDomainName(config.getMigrateDomainName());
        task.call();
        long id = ServiceFactory.getAccountService().getAccount(ALICE).getId();
        Map<Long, String> groups = new HashMap<Long, String>();
        for (PersonalGroup g : ServiceFactory.getPersonalContactService().getAllGroups(id, ALICE)) {
            groups.put(g.getGroupId(), g.getName());
        }
        // the service lists only the contacts without groups, so all contacts are read from the store
        String book = TargetStore.read(new File(TargetStore.mailboxDir(id), "contacts.json"));
        Map<String, JSONObject> contacts = new HashMap<String, JSONObject>();
        for (PersonalContact c : JSON.parseArray(JSON.parseObject(book).getString("contacts"), PersonalContact.class)) {
            TreeSet<String> names = new TreeSet<String>();
            for (Long g : c.getGroupIds()) {
                names.add(groups.get(g));
            }
            JSONObject o = new JSONObject(c.getAttrs());
            o.put("groups", Arrays.asList(names.toArray()));
            contacts.put(c.getName(), o);
        }
        return contacts;
    }

    @Test
    public void winmailContactsLandInTheAddressBook() throws Exception {
        WinmailContactsMigrateUtils.main(new String[] {"zhongxi", store(), "example.com"});
        Map<String, JSONObject> got = load(new File("contact.migrate.index"));

        JSONObject bo = JSON.parseObject("{email:'bo@x.example',cellTel:'138',workTel:'0571-1',workFax:'0571-2',"
                + "workAddress:'Work St',homeZipcode:'310000',orgName:'ACME',homeTel:'0571-3',homeAddress:'Home Rd',"
                + "im:'other:bo-im;',url:'http://bo.example',backupMailbox:'bo2@x.example;',remarks:'hi',groups:['Work','朋友']}");
        bo.put("birthday", new SimpleDateFormat("yyyy-MM-dd").parse("1990-01-02").getTime());
        assertEquals(bo, got.get("张博"));
        assertEquals(JSON.parseObject("{email:'cy@x.example',groups:['Work']}"), got.get("Cy"));
        assertEquals(2, got.size());
    }

    /** Winmail serves Chinese Windows: its index must be UTF-8, as the importer reads it, whatever the platform's charset. */
    @Test
    public void winmailIndexIsUtf8OnAGbkPlatform() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=GBK", "-cp",
                System.getProperty("java.class.path"), WinmailContactsMigrateUtils.class.getName(), "zhongxi", store(),
                "example.com").directory(target.getRoot()).inheritIO().start();
        assertEquals(0, p.waitFor());
        Map<String, JSONObject> got = load(new File(target.getRoot(), "contact.migrate.index"));
        assertEquals(new HashSet<String>(Arrays.asList("张博", "Cy")), got.keySet());
        assertEquals(Arrays.asList("Work", "朋友"), got.get("张博").get("groups"));
    }
}
