package com.netease.hmail.server.migrate.internal;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.rules.ExternalResource;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.sun.net.httpserver.HttpServer;

import stub.SmtpRelay;
import stub.SourceSocketApi;
import stub.StubServer;

/**
 * Test helper: a work folder in the target rule's folder whose conf/ points at the stand-in server
 * and socket API started in this JVM, with a copy of the example source store (examples/source) in
 * var/source, where mains run in a child JVM (the host scripts of stubs/bin find the store there).
 */
public class SourceStandIns extends ExternalResource {
    private final TargetStoreRule target;
    private HttpServer server;
    private ServerSocket socketApi;
    private ServerSocket smtpRelay;
    /** More JVM options for the child JVM. */
    final List<String> options = new ArrayList<String>();
    private File source;
    private File work;

    public SourceStandIns(TargetStoreRule target) {
        this.target = target;
    }

    @Override
    protected void before() throws Throwable {
        work = target.newFolder("work");
        source = new File(work, "var/source");
        TargetStoreRule.copyTree(new File("examples/source").toPath(), source.toPath());
        System.setProperty("stub.source", source.getPath());
        server = StubServer.start(0);
        socketApi = SourceSocketApi.start(0);
        smtpRelay = SmtpRelay.start(0);
        new File(work, "conf").mkdir();
        String port = String.valueOf(server.getAddress().getPort());
        String apiPort = String.valueOf(socketApi.getLocalPort());
        for (String name : new String[] {"hmail_rpc.xml", "cmapi.properties", "mailmigrate.xml",
                "conflict.userfolder.prop"}) {
            String text = new String(Files.readAllBytes(new File("conf", name).toPath()), StandardCharsets.UTF_8);
            text = text.replace("127.0.0.1:8180", "127.0.0.1:" + port).replace("6195", apiPort)
                    .replace("10025", String.valueOf(smtpRelay.getLocalPort()));
            Files.write(new File(work, "conf/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void after() {
        server.stop(0);
        try {
            socketApi.close();
            smtpRelay.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.clearProperty("stub.source");
    }

    public File source() {
        return source;
    }

    public File work() {
        return work;
    }

    /** A time zone where it is midday now (inside the day's migrate window). */
    public TimeZone zone() {
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        return TimeZone.getTimeZone("GMT" + (offset < 0 ? "" : "+") + offset);
    }

    /** Sets the value of a setting of the work folder's conf/hmail_rpc.xml. */
    public void setting(String key, String value) throws Exception {
        File f = new File(work, "conf/hmail_rpc.xml");
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        text = text.replaceFirst("<" + key + ">[^<]*</" + key + ">", "<" + key + ">" + value + "</" + key + ">");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs main in the work folder, in the time zone of zone(). */
    public String run(Class<?> main, String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList("-Dstub.source=" + source.getAbsolutePath(),
                "-Dstub.target=" + target.store().getAbsolutePath(),
                "-Dstub.hmail.home=" + new File("stubs").getAbsolutePath(),
                "-Duser.timezone=" + zone().getID()));
        all.addAll(options);
        return TargetStoreRule.runMainIn(work, all, main, args);
    }
}
