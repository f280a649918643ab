package com.netease.hmail.server.migrate;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.ServiceFactory;

/**
 * Test helper: a temporary target store (system property stub.target) holding the given accounts,
 * created the documented way (accounts.txt, then ServiceFactory.initialize()), and main classes
 * run in their own JVM against it (they end with System.exit).
 */
public class TargetStoreRule extends TemporaryFolder {
    private final String[] accounts;
    private File store;

    public TargetStoreRule(String... accounts) {
        this.accounts = accounts;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        store = newFolder("target");
        System.setProperty("stub.target", store.getPath());
        Files.write(new File(store, "accounts.txt").toPath(), String.join("\n", accounts).getBytes(StandardCharsets.UTF_8));
        ServiceFactory.initialize();
    }

    @Override
    protected void after() {
        System.clearProperty("stub.target");
        super.after();
    }

    public File store() {
        return store;
    }

    /** The meta of every mail stored in the account's mailbox and not removed, in mail id order. */
    public List<JSONObject> mails(String address) throws Exception {
        long mailboxId = ServiceFactory.getAccountService().getAccount(address).getMainAccountId();
        List<JSONObject> result = new ArrayList<JSONObject>();
        File[] files = new File(store, "mailboxes/" + mailboxId + "/mails").listFiles();
        if (files != null) {
            for (File f : files) {
                JSONObject meta = f.getName().endsWith(".json")
                        ? JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
                if (meta != null && !meta.getBooleanValue("removed")) {
                    result.add(meta);
                }
            }
        }
        result.sort((a, b) -> Long.compare(a.getLongValue("mailId"), b.getLongValue("mailId")));
        return result;
    }

    /** Runs main of the class in a new JVM with this store (and conf/ on the classpath); returns its output. */
    public String runMain(Class<?> main, String... args) throws Exception {
        return runMainIn(null, Arrays.asList("-Dstub.target=" + store.getPath()), main, args);
    }

    /** Runs main of the class in a new JVM in the folder dir (null: this one) with the JVM options and conf/ on the classpath; returns its output. */
    public static String runMainIn(File dir, List<String> options, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(options);
        cmd.add("-cp");
        cmd.add(new File("conf").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"));
        cmd.add(main.getName());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String out = s.hasNext() ? s.next() : "";
            p.waitFor();
            return out;
        }
    }

    /** Copies the folder tree from into to (made when missing). */
    public static void copyTree(java.nio.file.Path from, java.nio.file.Path to) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(from)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths::iterator) {
                java.nio.file.Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dst);
                } else {
                    Files.copy(p, dst);
                }
            }
        }
    }
}
