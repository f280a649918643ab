package com.netease.hmail.server.migrate.cm.checker;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.netease.hmail.server.migrate.TargetStoreRule;

/** NetFolderChecker on the example source store: bob's net-disk folders, his first files, one file's data. */
public class NetFolderCheckerTest {
    @Test
    public void logsTheFoldersTheFirstFilesAndReadsOne() throws Exception {
        String out = TargetStoreRule.runMainIn(null, Arrays.asList("-Dstub.source=examples/source"),
                NetFolderChecker.class, "bob");
        assertTrue(out, out.contains("\"name\":\"Docs\"") && out.contains("\"stats\":{\"fileSize\":27,\"fileCount\":1}"));
        // Oldest first: plan.txt (in Docs, 27 bytes) is the one read.
        assertTrue(out, out.contains("Folderfile infos:[{\"fid\":1,\"name\":\"plan.txt\""));
        assertTrue(out, out.contains("read mail data success, length=27"));
    }
}
