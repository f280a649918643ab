package com.netease.hmail.server.migrate.utils.postfix;

import static com.netease.hmail.server.migrate.utils.EYouContactsMigrateUtilsTest.json;
import static com.netease.hmail.server.migrate.utils.EYouContactsMigrateUtilsTest.parse;
import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.ScratchDbRule;

import org.junit.Rule;
import org.junit.Test;

public class ContactIndexGeneratorTest {
    @Rule
    public ScratchDbRule db = new ScratchDbRule("maildbs");

    @Test
    public void writesEveryPersonOfTheOwnersBooksWithTheGroupsHoldingItsMail() throws Exception {
        db.insert("ab_book", new Object[] {1, "alice@example.com"}, new Object[] {2, "alice@example.com"},
                new Object[] {3, "bob@example.com"});
        db.insert("ab_group", new Object[] {1, 1, "Friends"}, new Object[] {2, 2, "Work"}, new Object[] {3, 2, "Empty"});
        db.insert("ab_person", new Object[] {1, 1, "Cy", "cy@x.example"}, new Object[] {2, 2, "Di", "di@x.example"},
                new Object[] {3, 3, "Ed", "ed@x.example"});
        // Cy's mail is in a group of alice's other book too
        db.insert("ab_group_person", new Object[] {1, 1}, new Object[] {2, 2}, new Object[] {2, 1});
        db.run(ContactIndexGenerator.class);
        assertEquals(json("{'account':'alice','contactID':0,'contactName':'Cy','contactGroups':['Friends','Work'],"
                + "'contactElement':{'ei':'cy@x.example'}}",
                "{'account':'alice','contactID':0,'contactName':'Di','contactGroups':['Work'],'contactElement':{'ei':'di@x.example'}}",
                "{'account':'bob','contactID':0,'contactName':'Ed','contactElement':{'ei':'ed@x.example'}}"),
                parse(db.read("contact.index")));
    }
}
