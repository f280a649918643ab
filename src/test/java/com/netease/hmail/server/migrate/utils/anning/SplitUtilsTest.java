package com.netease.hmail.server.migrate.utils.anning;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cutsOneMailOutOfABoxByOffsetAndLength() throws Exception {
        byte[] box = new byte[3000];
        for (int i = 0; i < box.length; i++) {
            box[i] = (byte) (i * 7);
        }
        File boxFile = tmp.newFile("box7");
        Files.write(boxFile.toPath(), box);
        String out = tmp.getRoot().getPath();
        SplitUtils.main(new String[] {boxFile.getPath() + ":3:1500", out});
        assertArrayEquals(Arrays.copyOfRange(box, 3, 1503), Files.readAllBytes(new File(out, "box7_3_1500").toPath()));
        // a length past the end of the box stops at the end
        SplitUtils.main(new String[] {boxFile.getPath() + ":2900:500", out});
        assertArrayEquals(Arrays.copyOfRange(box, 2900, 3000), Files.readAllBytes(new File(out, "box7_2900_500").toPath()));
    }
}
