package com.netease.hmail.server.migrate;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main reads the file named d:\conflict.userfolder.prop (in its working directory here). */
public class ConflictUserFolderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void listsTheConflictsAndFindsTheSampleFolder() throws Exception {
        Files.write(new File(dir.getRoot(), "d:\\conflict.userfolder.prop").toPath(),
                "test@mail.example_257=The User\n".getBytes(StandardCharsets.UTF_8));
        String out = TargetStoreRule.runMainIn(dir.getRoot(), Collections.<String>emptyList(), ConflictUserFolder.class);
        assertTrue(out, out.contains("test@mail.example_257_The+User") && out.trim().endsWith("true"));
    }
}
