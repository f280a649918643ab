package com.netease.hmail.server.migrate.utils.tool;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Test helper: makes mail files of a made-up store and the mail.index rows expected for them. */
public final class IndexRows {
    private IndexRows() {
    }

    /** Writes root/path with the given time; returns its row (path URL-encoded when encodePath). */
    public static String mail(Path root, boolean encodePath, String account, int fid, String folder, String path,
            long time) throws Exception {
        Path p = root.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, "Subject: x\r\n\r\nx\r\n".getBytes(StandardCharsets.US_ASCII));
        Files.setLastModifiedTime(p, FileTime.fromMillis(time));
        String file = root.toString() + "/" + path;
        return account + "\t0\t" + fid + "\t" + folder + "\t" + (encodePath ? URLEncoder.encode(file, "UTF-8") : file)
                + "\t" + time + "\t3\t1\t0\t0\t" + (fid == 2 ? 1 : 0) + "\t0";
    }

    /** Reads the rows of an index file as a set (the tools write them in directory order), then deletes it. */
    public static Set<String> readAndDelete(String indexFile) throws Exception {
        Path p = Paths.get(indexFile);
        List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        Files.delete(p);
        return new HashSet<String>(lines);
    }

    /** The topmost folder of dir that does not exist yet: what a test deletes after making dir. */
    public static Path firstMissing(Path dir) {
        if (Files.exists(dir)) {
            throw new IllegalStateException(dir + " exists already");
        }
        while (!Files.exists(dir.getParent())) {
            dir = dir.getParent();
        }
        return dir;
    }

    public static void deleteTree(Path top) throws Exception {
        if (Files.exists(top)) {
            List<Path> all = new java.util.ArrayList<Path>();
            try (java.util.stream.Stream<Path> s = Files.walk(top)) {
                s.forEach(all::add);
            }
            Collections.reverse(all);
            for (Path p : all) {
                Files.delete(p);
            }
        }
    }
}
