package com.netease.hmail.server.migrate.utils.icewarp;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path account() {
        return tmp.getRoot().toPath().resolve("store/alice");
    }

    private void mail(String dir, String name) throws Exception {
        Path p = account().resolve(dir + "/" + name);
        Files.createDirectories(p.getParent());
        Files.createFile(p);
    }

    /** A row for mail {@code stamp}.imap in folder {@code dir}; the stamp is yyyyMMddHHmmss plus 4 digits of ms. */
    private String row(int fid, String name, String dir, String stamp) throws Exception {
        long ms = LocalDateTime.parse(stamp.substring(0, 14), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + Integer.parseInt(stamp.substring(14));
        return "alice\t0\t" + fid + "\t" + URLEncoder.encode(name, "UTF-8") + "\t"
                + URLEncoder.encode(account() + "/" + dir + "/" + stamp + ".imap", "UTF-8") + "\t" + ms + "\t3\t1\t0\t0\t" + (fid == 2 ? 1 : 0) + "\t0";
    }

    private Set<String> run() throws Exception {
        Files.write(tmp.getRoot().toPath().resolve("find"), Arrays.asList(account().toString(), tmp.getRoot() + "/store/missing"));
        GenerateIndex.main(new String[] {tmp.getRoot() + "/"});
        return new HashSet<String>(Files.readAllLines(tmp.getRoot().toPath().resolve("mail.index"), StandardCharsets.UTF_8));
    }

    @Test
    public void mainIndexesImapFilesOfEachFoundAccount() throws Exception {
        mail("inbox", "201501021204050123.imap");
        mail("inbox", "notes.txt");
        mail("Sent", "201501021304050000.imap");
        mail("Drafts", "201501020004050000.imap");
        mail("&ZeVnLIqe-", "201501022359590999.imap");

        assertEquals(new HashSet<String>(Arrays.asList(
                row(1, "NULL", "inbox", "201501021204050123"),
                row(3, "NULL", "Sent", "201501021304050000"),
                row(2, "NULL", "Drafts", "201501020004050000"),
                row(101, "日本語", "&ZeVnLIqe-", "201501022359590999"))), run());
    }

    @Test
    public void folderMappingExclusionsAndSubfolders() throws Exception {
        Files.createDirectories(account());
        Files.write(account().resolve("foldermapping.xml"),
                "<folders><Trash>Deleted Items</Trash><Sent></Sent></folders>".getBytes(StandardCharsets.UTF_8));
        mail("Deleted Items", "201501020101010000.imap");
        mail("Sent", "201501020202020000.imap");
        mail("~spam", "201501020303030000.imap");
        mail("inbox/Sub", "201501020404040000.imap");

        assertEquals(new HashSet<String>(Arrays.asList(
                row(4, "NULL", "Deleted Items", "201501020101010000"),
                row(3, "NULL", "Sent", "201501020202020000"),
                row(101, "Sub", "inbox/Sub", "201501020404040000"))), run());
    }
}
