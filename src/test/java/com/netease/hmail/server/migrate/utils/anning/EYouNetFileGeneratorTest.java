package com.netease.hmail.server.migrate.utils.anning;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.ScratchDbRule;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;

public class EYouNetFileGeneratorTest {
    @Rule
    public ScratchDbRule db = new ScratchDbRule("eyou");

    @Test
    public void indexesTheDomainsNetFilesWithTheirFolderPaths() throws Exception {
        db.insert("domain_key", new Object[] {"other.example", 1}, new Object[] {"example.com", 2});
        db.insert("acct_key", new Object[] {"alice", 10, 2, 0}, new Object[] {"carl", 12, 1, 0});
        db.insert("plugin_user_storage_folder", new Object[] {10, 3, 0, "Docs"}, new Object[] {10, 4, 3, "工作"},
                new Object[] {12, 5, 0, "C"});
        db.insert("plugin_user_storage_index", new Object[] {10, 0, "a b.txt", "x-111_1", 1420000000, 1420000100},
                new Object[] {10, 4, "w.doc", "x-222_2", 1420000200, 1420000300},
                // no "-" in the file id: the row is skipped
                new Object[] {10, 3, "bad.txt", "x333", 1, 2},
                new Object[] {12, 5, "c.txt", "z-444_4", 1, 2});
        db.run(EYouNetFileGenerator.class);
        assertEquals(new HashSet<>(Arrays.asList("alice\ta+b.txt\t111\t%2F\t1420000000\t1420000100\t",
                "alice\tw.doc\t222\t%2FDocs%2F%E5%B7%A5%E4%BD%9C%2F\t1420000200\t1420000300\t")),
                new HashSet<>(Arrays.asList(db.read("netfile.index.example.com").split("\r\n"))));
    }

    @Test
    public void aFileWhoseFolderIdIsNullSitsAtTheRoot() throws Exception {
        db.insert("domain_key", new Object[] {"example.com", 2});
        db.insert("acct_key", new Object[] {"alice", 10, 2, 0});
        db.insert("plugin_user_storage_index", new Object[] {10, null, "n.txt", "x-555_5", 1, 2});
        db.run(EYouNetFileGenerator.class);
        assertEquals("alice\tn.txt\t555\t%2F\t1\t2\t\r\n", db.read("netfile.index.example.com"));
    }
}
