package com.netease.hmail.server.migrate.utils.anning;

import static com.netease.hmail.server.migrate.utils.EYouContactsMigrateUtilsTest.json;
import static com.netease.hmail.server.migrate.utils.EYouContactsMigrateUtilsTest.parse;
import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.ScratchDbRule;
import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

public class GenerateContactIndexTest {
    /** The tool's hard-coded folder, relative to the working directory on this system. */
    private static final Path DIR = Paths.get("C:/Users/someuser/Desktop/doc/gd").toAbsolutePath();
    private final Path top = IndexRows.firstMissing(DIR);

    @After
    public void cleanUp() throws Exception {
        IndexRows.deleteTree(top);
    }

    @Test
    public void writesTheContactsWithAnEmailOfTheDomainsSqliteAddressBooks() throws Exception {
        Path books = Files.createDirectories(DIR.resolve("addressDatas/customer.example"));
        Files.write(DIR.resolve("fields"), "email ei\nmobile tm\ncompany ci\n".getBytes(StandardCharsets.UTF_8));
        Files.write(DIR.resolve("all_user.csv"), "7,A,alice@customer.example\n8,B,bob@other.example\n9,C,nodb@customer.example\n"
                .getBytes(StandardCharsets.UTF_8));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + books.resolve("7_address.db"));
                Statement s = c.createStatement()) {
            s.execute("create table mgroup (id integer, name text)");
            s.execute("create table addr (id integer, name text, email text, gr text, del text, mobile text, company text)");
            ScratchDbRule.insert(c, "mgroup", new Object[] {1, "朋友"}, new Object[] {2, "Work"});
            // a deleted contact and one without email are left out; group 9 is unknown
            ScratchDbRule.insert(c, "addr", new Object[] {1, "张三", "zs@x.example", "1,2", null, "138", "ACME"},
                    new Object[] {2, "Gone", "g@x.example", "", "1", null, null},
                    new Object[] {3, "NoMail", null, "2", null, "139", null},
                    new Object[] {4, "Li", "li@x.example", "2,9", null, null, null});
        }
        GenerateContactIndex.main(new String[0]);
        assertEquals(json("{'account':'alice','contactID':1,'contactName':'张三','contactGroups':['朋友','Work'],"
                + "'contactElement':{'ei':'zs@x.example','tm':'138','ci':'ACME'}}",
                "{'account':'alice','contactID':4,'contactName':'Li','contactGroups':['Work'],'contactElement':{'ei':'li@x.example'}}"),
                parse(new String(Files.readAllBytes(DIR.resolve("customer.example.contacts.index")), StandardCharsets.UTF_8)));
    }
}
