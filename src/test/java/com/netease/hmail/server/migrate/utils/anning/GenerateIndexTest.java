package com.netease.hmail.server.migrate.utils.anning;

import static org.junit.Assert.assertEquals;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.mail.MailIndexRoundTripTest;
import com.netease.hmail.server.migrate.utils.tool.IndexRows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** main reads its exports from the working directory and writes mail.index there. */
public class GenerateIndexTest {
    private static final String[] FILES = {"all_user.csv", "a_all_maildir", "a_all_boxs", "a_all_mailinfo", "a_all_mailidlist", "mail.index"};

    @Rule
    public TargetStoreRule target = new TargetStoreRule("alice@example.com");

    @After
    public void clean() throws Exception {
        for (String f : FILES) {
            Files.deleteIfExists(Paths.get(f));
        }
    }

    private static void exports(String... text) throws Exception {
        for (int i = 0; i < text.length; i++) {
            Files.write(Paths.get(FILES[i]), text[i].getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void joinsTheExportsIntoOneRowPerMailOfTheDomain() throws Exception {
        exports("10 alice@mail.example\n11  bob@other.example\n12\n",
            "1\tInbox\n2\tDrafts\n7\tMy Projects\n",
            "b1\t/var/box/box1\n",
            "m1\t0\t100\tb1\nm2\t100\t50\tb1\nm3\t150\t20\tb1\nm4\t0\t1\tnobox\n",
            // skipped: bob's domain, no mail info, no box, unknown folder, too few columns
            "x\t10\tm1\t1\t1500000000\nx\t10\tm2\t2\t1500000001\nx\t10\tm3\t7\t1500000002\nx\t11\tm1\t1\t1\n"
                + "x\t10\tm9\t1\t1\nx\t10\tm4\t1\t1\nx\t10\tm1\t99\t1\nx\t10\tm1\t1\n");
        GenerateIndex.main(new String[] {"mail.example"});
        assertEquals(Arrays.asList(
                "alice\t0\t1\tNULL\t/var/box/box1:0:100\t1500000000000\t3\t1\t0\t0\t0\t0",
                "alice\t0\t2\tNULL\t/var/box/box1:100:50\t1500000001000\t3\t1\t0\t0\t1\t0",
                "alice\t0\t101\tMy+Projects\t/var/box/box1:150:20\t1500000002000\t3\t1\t0\t0\t0\t0"),
                Arrays.asList(new String(Files.readAllBytes(Paths.get("mail.index")), StandardCharsets.UTF_8).split("\r\n")));
    }

    /** The importer cuts the mail out of the box into its fixed temp folder, made here for the run. */
    @Test
    public void indexLoadsThroughTheImporter() throws Exception {
        String mail = "Subject: a\r\n\r\nx\r\n";
        File box = target.newFile("box1");
        Files.write(box.toPath(), ("junk" + mail).getBytes(StandardCharsets.US_ASCII));
        exports("10 alice@mail.example\n", "7\tMy Projects\n", "b1\t" + box + "\n", "m1\t4\t" + mail.length() + "\tb1\n",
                "x\t10\tm1\t7\t1500000000\n");
        GenerateIndex.main(new String[] {"mail.example"});
        Path split = Paths.get("/home/hmail/campus/tempsplit");
        Path top = Files.exists(split) ? null : IndexRows.firstMissing(split);
        Files.createDirectories(split);
        try {
            MailIndexRoundTripTest.load(target, "mail.index", "");
        } finally {
            if (top != null) {
                IndexRows.deleteTree(top);
            }
        }
        assertEquals(Arrays.asList("My Projects a 1500000000000 read"), MailIndexRoundTripTest.stored(target, "alice@example.com"));
    }
}
