package com.netease.hmail.server.migrate.utils.anning;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailIndexConvertToAliasTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void replacesTheAccountByItsAliasAndDropsUnknownAccounts() throws Exception {
        File alias = tmp.newFile("alias");
        File index = tmp.newFile("mail.index");
        Files.write(alias.toPath(), "alice, a.smith\nbob,b.jones\n".getBytes(StandardCharsets.UTF_8));
        Files.write(index.toPath(), ("alice\t0\t1\tNULL\t/b/box1:0:100\t1000\t3\t1\t0\t0\t0\t0\r\n"
                + "carol\t0\t1\tNULL\t/b/box1:0:9\t1000\t3\t1\t0\t0\t0\t0\r\n"
                + "bob\t0\t101\t\u53f0\u5317\t/b/box2:5:10\t2000\t3\t1\t0\t0\t0\t0\r\n").getBytes(StandardCharsets.UTF_8));
        MailIndexConvertToAlias.main(new String[] {alias.getPath(), index.getPath()});
        assertEquals("a.smith\t0\t1\tNULL\t/b/box1:0:100\t1000\t3\t1\t0\t0\t0\t0\n"
                + "b.jones\t0\t101\t\u53f0\u5317\t/b/box2:5:10\t2000\t3\t1\t0\t0\t0\t0\n",
                new String(Files.readAllBytes(new File(index.getPath() + ".alias").toPath()), StandardCharsets.UTF_8));
    }
}
