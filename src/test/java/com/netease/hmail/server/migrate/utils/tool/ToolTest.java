package com.netease.hmail.server.migrate.utils.tool;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ToolTest {
    private final List<Path> made = Arrays.asList(Paths.get("alias.txt"), Paths.get("mail.index"),
            Paths.get("mail.index.out"));

    @After
    public void cleanUp() throws Exception {
        for (Path p : made) {
            Files.deleteIfExists(p);
        }
    }

    @Test
    public void mainRenamesAccountsOfMailIndex() throws Exception {
        Files.write(made.get(0), Arrays.asList("alice.new alice", "bob", ""), StandardCharsets.UTF_8);
        Files.write(made.get(1), Arrays.asList("alice\t0\t1\tNULL\t%2Fm%2F1.eml\t100",
                "carol\t0\t1\tNULL\t%2Fm%2F2.eml\t200", "bob\t0\t101\tWork\t%2Fm%2F3.eml\t300"),
                StandardCharsets.UTF_8);
        Tool.main(new String[0]);
        assertEquals(Arrays.asList("alice.new 0 1 NULL %2Fm%2F1.eml 100", "bob 0 101 Work %2Fm%2F3.eml 300"),
                Files.readAllLines(made.get(2), StandardCharsets.UTF_8));
    }

    @Test
    public void flushMailIndexWritesFixedColumns() throws Exception {
        StringWriter out = new StringWriter();
        BufferedWriter bw = new BufferedWriter(out);
        Tool.flushMailIndex(MailIndexRecord.createSystemRecord("alice", 2, "/m/a b.eml", 100L), bw, true, true);
        Tool.flushMailIndex(MailIndexRecord.createCustomRecord("alice", "我的 (文件)", "/m/2.eml", 200L), bw, true, false);
        Tool.flushMailIndex("bob", 3, "NULL", "/m/3.eml", null, bw, true, false);
        // the time range is half-open: start is kept, end is not
        Tool.flushMailIndex(MailIndexRecord.createSystemRecord("bob", 1, "/m/4.eml", 10L), 10L, 20L, bw, false, false);
        Tool.flushMailIndex(MailIndexRecord.createSystemRecord("bob", 1, "/m/5.eml", 20L), 10L, 20L, bw, false, false);
        assertEquals("alice\t0\t2\tNULL\t%2Fm%2Fa+b.eml\t100\t3\t1\t0\t0\t1\t0\r\n"
                + "alice\t0\t101\t%E6%88%91%E7%9A%84%E6%96%87%E4%BB%B6\t/m/2.eml\t200\t3\t1\t0\t0\t0\t0\r\n"
                + "bob\t0\t3\tNULL\t/m/3.eml\t-1\t3\t1\t0\t0\t0\t0\r\n"
                + "bob\t0\t1\tNULL\t/m/4.eml\t10\t3\t1\t0\t0\t0\t0\r\n", out.toString());
    }

    @Test
    public void folderNamesDecode() throws Exception {
        // IMAP modified UTF-7 (RFC 3501 example), both ways
        assertEquals("~peter/mail/&U,BTFw-/&ZeVnLIqe-", Tool.encodeByUtf7("~peter/mail/台北/日本語"));
        assertEquals("~peter/mail/台北/日本語", Tool.decodeByUtf7("~peter/mail/&U,BTFw-/&ZeVnLIqe-"));
        assertEquals("a&-b&Ti0--c", Tool.encodeByUtf7("a&b中-c"));
        assertEquals("a&b中-c", Tool.decodeByUtf7("a&-b&Ti0--c"));
        assertEquals("会议通知", Tool.decodeByUtf7("&TxqLrpAad+U-"));
        // GBK bytes carried as UTF-16 chars, ',' for '/', ".USER." and white space dropped
        assertEquals("中件x", Tool.converFolderName(".USER.&ANYA0A-&ALwA,g- x"));
        // only CJK ideographs, word characters and '-' are kept
        assertEquals("中国aaa", Tool.processFolderName("中国aaa()%"));
        assertEquals("Sent-1_x", Tool.processFolderName("Sent-1_x"));
        assertEquals("", Tool.processFolderName(""));
    }
}
