package com.netease.hmail.server.migrate.cm;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.netease.hmail.server.migrate.TargetStoreRule;

/** The main reads imap.resp (the example one) in its working directory. */
public class CMPopAccountExReaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void printsTheLastUidOfEachFolderOfTheAgentAccount() throws Exception {
        Files.copy(new File("examples/imap.resp").toPath(), new File(dir.getRoot(), "imap.resp").toPath());
        String out = TargetStoreRule.runMainIn(dir.getRoot(), Collections.<String>emptyList(),
                CMPopAccountExReader.class);
        // The agent user is lower-cased; a folder name is quoted-printable GBK.
        assertTrue(out, out.contains("agent account: agent@example.net") && out.contains("folder: INBOX, lastuid: 42")
                && out.contains("folder: \u5de5\u4f5c, lastuid: 7"));
    }
}
