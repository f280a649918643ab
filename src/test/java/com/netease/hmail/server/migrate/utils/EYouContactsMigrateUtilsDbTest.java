package com.netease.hmail.server.migrate.utils;

import static com.netease.hmail.server.migrate.utils.EYouContactsMigrateUtilsTest.json;
import static com.netease.hmail.server.migrate.utils.EYouContactsMigrateUtilsTest.parse;
import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.ScratchDbRule;

import org.junit.Rule;
import org.junit.Test;

/** The eyou5 mode (also the mode without arguments): the eYou tables of the domain of conf/db.conf. */
public class EYouContactsMigrateUtilsDbTest {
    @Rule
    public ScratchDbRule db = new ScratchDbRule("eyou");

    @Test
    public void eyou5ModeReadsTheDomainsAccountsFromTheDatabase() throws Exception {
        db.insert("domain_key", new Object[] {"other.example", 1}, new Object[] {"example.com", 2});
        // only accounts of type 0 of the domain count
        db.insert("acct_key", new Object[] {"alice", 10, 2, 0}, new Object[] {"list", 11, 2, 1},
                new Object[] {"carl", 12, 1, 0}, new Object[] {"bob", 13, 2, 0});
        db.insert("user_contacts_key", new Object[] {10, 1, "张三"}, new Object[] {10, 2, "Li"},
                new Object[] {11, 1, "L"}, new Object[] {12, 1, "C"}, new Object[] {13, 1, "Bo"});
        db.insert("user_contacts_group", new Object[] {10, 5, "朋友"}, new Object[] {10, 6, "Work"},
                new Object[] {13, 5, "Other"});
        // bob's contact is in a group of his that he lacks (6 is alice's)
        db.insert("user_contacts_assoc", new Object[] {10, 1, 5}, new Object[] {10, 2, 6},
                new Object[] {13, 1, 6});
        db.insert("user_contacts_extend", new Object[] {10, 1, "ei", "zs@x.example"}, new Object[] {10, 1, "tm", "138"},
                new Object[] {13, 1, "ei", "bo@x.example"});
        db.run(EYouContactsMigrateUtils.class, "eyou5");
        assertEquals(json("{'account':'alice','contactID':1,'contactName':'张三','contactGroups':['朋友'],"
                + "'contactElement':{'ei':'zs@x.example','tm':'138'}}",
                "{'account':'alice','contactID':2,'contactName':'Li','contactGroups':['Work']}",
                "{'account':'bob','contactID':1,'contactName':'Bo','contactElement':{'ei':'bo@x.example'}}"),
                parse(db.read("contacts.index.example.com")));
    }
}
