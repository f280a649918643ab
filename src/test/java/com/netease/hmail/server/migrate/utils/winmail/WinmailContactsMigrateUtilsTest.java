package com.netease.hmail.server.migrate.utils.winmail;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WinmailContactsMigrateUtilsTest {
    private static final String[] FILES = {"contact.migrate.index", "contact.migrate.index.example.com",
        "contact.migrate.index.other.org"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        for (String f : FILES) {
            Files.deleteIfExists(Paths.get(f));
        }
    }

    private void addressDat(String user, String xml) throws Exception {
        Path p = tmp.getRoot().toPath().resolve(user).resolve("address.dat");
        Files.createDirectories(p.getParent());
        Files.write(p, ("<address>" + xml + "</address>").getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON lines of an index file, parsed so that key order does not matter. */
    private static Set<Object> lines(String file) throws Exception {
        Set<Object> set = new HashSet<>();
        for (String line : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).split("\r\n")) {
            if (!line.isEmpty()) {
                set.add(JSON.parseObject(line));
            }
        }
        return set;
    }

    private static Set<Object> json(String... objects) {
        Set<Object> set = new HashSet<>();
        for (String o : objects) {
            set.add(JSON.parseObject(o.replace('\'', '"')));
        }
        return set;
    }

    @Test
    public void writesContactsOfTheDefaultDomain() throws Exception {
        addressDat("alice", "<addressgroup><item><name>Friends</name><member>x@a.com</member></item></addressgroup>"
                + "<addressbook><item><name>X</name><email>x@a.com</email><mobile>138</mobile>"
                + "<depart>Sales</depart><jobtitle>Manager</jobtitle><birthday>1990-01-02</birthday>"
                + "<memo>hi</memo></item></addressbook>");
        WinmailContactsMigrateUtils.main(new String[] {"zhongxi", tmp.getRoot().getPath(), "example.com"});
        assertEquals(json("{'account':'alice','contactID':0,'contactName':'X','contactGroups':['Friends'],"
                + "'contactElement':{'ei':'x@a.com','tm':'138','tl':'Sales Manager','db':'1990-01-02','ri':'hi'}}"),
                lines("contact.migrate.index"));
    }

    @Test
    public void groupsAndDomainsRules() throws Exception {
        // x is in two groups, one of them without a name (dropped); y is in none.
        addressDat("bob@other.org", "<addressgroup><item><name>G1</name><member>x@a.com</member></item>"
                + "<item><member>x@a.com</member></item><item><name>G3</name><member>x@a.com</member></item>"
                + "</addressgroup><addressbook><item><email>x@a.com</email></item>"
                + "<item><name>Y</name><email>y@a.com</email><company>Co</company></item></addressbook>");
        Files.createDirectories(tmp.getRoot().toPath().resolve("carol")); // no address.dat
        WinmailContactsMigrateUtils.main(new String[] {"zhongxi", tmp.getRoot().getPath(), "example.com",
            "other.org"});
        assertEquals(json(), lines("contact.migrate.index.example.com"));
        assertEquals(json("{'account':'bob','contactID':0,'contactGroups':['G1','G3'],'contactElement':{'ei':'x@a.com'}}",
                "{'account':'bob','contactID':0,'contactName':'Y','contactElement':{'ei':'y@a.com','ci':'Co'}}"),
                lines("contact.migrate.index.other.org"));
    }
}
