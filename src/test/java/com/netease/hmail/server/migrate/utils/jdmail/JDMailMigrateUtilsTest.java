package com.netease.hmail.server.migrate.utils.jdmail;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDMailMigrateUtilsTest {
    private static final String DOMAIN = "mail-domain.example";
    private static final Path INDEX = Paths.get("mail.jd.index." + DOMAIN);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        Files.deleteIfExists(INDEX);
    }

    private Path file(String rel, String text) throws Exception {
        Path p = tmp.getRoot().toPath().resolve(DOMAIN).resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the tool as main does (main itself ends with System.exit), returning the rows as a set. */
    private Set<String> run() throws Exception {
        JDMailMigrateUtils util = new JDMailMigrateUtils();
        Field domains = JDMailMigrateUtils.class.getDeclaredField("domains");
        domains.setAccessible(true);
        domains.set(util, new String[] {DOMAIN});
        util.generateMailMigrateIndex(tmp.getRoot().getPath());
        String text = new String(Files.readAllBytes(INDEX), StandardCharsets.UTF_8);
        assertEquals("rows end in CRLF", text.split("\n").length, text.split("\r\n").length);
        return new HashSet<>(Arrays.asList(text.isEmpty() ? new String[0] : text.split("\r\n")));
    }

    private static String row(String acc, int fid, String name, Path eml, int draft) throws Exception {
        return acc + "\t0\t" + fid + "\t" + name + "\t" + URLEncoder.encode(eml.toString(), "UTF-8")
                + "\t-1\t3\t1\t0\t0\t" + draft + "\t0";
    }

    @Test
    public void indexesSystemAndUserDefinedFolders() throws Exception {
        file("alice@" + DOMAIN + "/jdwa/folder.tab", "u1 Projects\n");
        Path inbox = file("alice@" + DOMAIN + "/mailbox/1.msg", "a");
        Path draft = file("alice@" + DOMAIN + "/draft/2.msg", "b");
        Path user = file("alice@" + DOMAIN + "/u1/3.msg", "c");
        file("alice@" + DOMAIN + "/loose.msg", "not in a folder");
        file("alice@" + DOMAIN + "/unknown/4.msg", "folder not in folder.tab");
        assertEquals(new HashSet<>(Arrays.asList(row("alice", 1, "NULL", inbox, 0),
                row("alice", 2, "NULL", draft, 1), row("alice", 120, "Projects", user, 0))), run());
    }

    @Test
    public void folderTabAndSkipRules() throws Exception {
        // A short folder.tab line ends reading: u1 is kept, u2 after it is lost and not scanned.
        file("bob@" + DOMAIN + "/jdwa/folder.tab", "u1 A&B\nbroken\nu2 Later\n");
        Path user = file("bob@" + DOMAIN + "/u1/1.msg", "a");
        file("bob@" + DOMAIN + "/u2/2.msg", "b");
        Path template = file("bob@" + DOMAIN + "/template/3.msg", "c");
        Path trash = file("bob@" + DOMAIN + "/trash/4.msg", "d");
        // An account directory without '@' fails as a whole and writes nothing.
        file("carol/mailbox/5.msg", "e");
        assertEquals(new HashSet<>(Arrays.asList(row("bob", 120, "A%26B", user, 0),
                row("bob", 120, "NULL", template, 0), row("bob", 4, "NULL", trash, 0))), run());
    }
}
