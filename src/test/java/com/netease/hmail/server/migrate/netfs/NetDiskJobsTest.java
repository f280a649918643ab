package com.netease.hmail.server.migrate.netfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.springframework.mock.web.MockServletConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.NetFileMigrateResult;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.cm.CMProviderWithServlet;
import com.netease.hmail.server.migrate.internal.SourceStandIns;
import com.netease.hmail.server.migrate.netfile.NetFileMigrateServer;
import com.netease.hmail.server.migrate.netfile.NetFileMigrateTask;
import com.netease.hmail.server.migrate.netfs.remote.CMNetFileMigrateService;
import com.netease.hmail.server.migrate.netfs.remote.FailedRedoNetfileMigrateService;
import com.netease.hmail.server.migrate.netfs.remote.MigratedNetFileLog;
import com.netease.hmail.server.migrate.netfs.remote.NetFileMigrateWorker;
import com.netease.hmail.server.migrate.netfs.remote.NetfileErrInfo;
import com.netease.hmail.server.migrate.netfs.remote.NetfileMigrationRedoSuccessInfo;
import com.tebie.cmapp.ajxvr.AJServlet;

/**
 * The net-disk jobs against the stand-in server started in this JVM (its net-disk server keeps the
 * target's net disks in the target store), on a copy of the example source store (bob: Docs with
 * plan.txt, notes.txt at the top).
 */
public class NetDiskJobsTest {
    private static final String HOME = new File("target/netdisk-home").getAbsolutePath() + "/";

    private final TargetStoreRule target = new TargetStoreRule("alice@example.com", "bob@example.com",
            "carol@example.com");
    private final SourceStandIns standIns = new SourceStandIns(target);
    @Rule
    public final RuleChain chain = RuleChain.outerRule(target).around(standIns);

    @BeforeClass
    public static void home() {
        System.setProperty("HMAIL_HOME", HOME); // the workers' download folder
    }

    @AfterClass
    public static void clearHome() {
        System.clearProperty("HMAIL_HOME");
    }

    @Test
    public void workerCopiesTheTreeAndResumesFromTheLogUpToItsLimit() throws Exception {
        SysConfig.init(new File(standIns.work(), "conf/hmail_rpc.xml").getPath());
        File log = target.newFolder("netlog");
        MigratedNetFileLog.init(log.getPath());
        ServletConfig config = new MockServletConfig();
        config.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "HMail-NFMigrate");
        AJServlet servlet = new AJServlet();
        servlet.init(config);
        CMProviderWithServlet provider = new CMProviderWithServlet(servlet);

        NetFileMigrateResult result = new NetFileMigrateWorker("bob", provider, null, "example.com", "example.com").call();
        assertTrue(String.valueOf(result.getCause()), result.isSuccess());
        assertEquals(2, result.getFileMigragtedCount());

        // three newer files of one date at the source, one at the top and two in Docs
        File netfiles = new File(standIns.source(), "example.com/bob/netfiles");
        String[][] added = {{"3", "0", "top.txt"}, {"4", "1", "new.txt"}, {"5", "1", "more.txt"}};
        for (String[] f : added) {
            Files.write(new File(netfiles, f[0] + ".dat").toPath(), f[2].getBytes(StandardCharsets.UTF_8));
            Files.write(new File(netfiles, f[0] + ".json").toPath(), ("{\"fid\": " + f[1] + ", \"name\": \"" + f[2]
                    + "\", \"creationDate\": 1793900000000}").getBytes(StandardCharsets.UTF_8));
        }
        for (int limit : new int[] {2, Integer.MAX_VALUE}) {
            MigratedNetFileLog.init(log.getPath()); // a new run reads the log back
            NetFileMigrateWorker next = new NetFileMigrateWorker("bob", provider,
                    MigratedNetFileLog.getMigratedNetFileInfo("bob@example.com"), "example.com", "example.com");
            next.setMigrateNetFileLimit(limit);
            result = next.call();
            assertTrue(result.isRemigrate());
            assertEquals(0, result.getFolderMigratedCount());
            // the second run takes the file its limit left out, none of that date twice
            assertEquals(limit == 2 ? 2 : 1, result.getFileMigragtedCount());
        }

        JSONObject disk = disk("bob@example.com");
        assertEquals(1, disk.getJSONArray("dirs").size());
        long docs = disk.getJSONArray("dirs").getJSONObject(0).getLongValue("id");
        assertEquals("[notes.txt@-1:1793700000000, plan.txt@" + docs + ":1793613600000, top.txt@-1:1793900000000, new.txt@"
                + docs + ":1793900000000, more.txt@" + docs + ":1793900000000]", files(disk).toString());
        assertEquals("Plan for the next quarter.\n", content("bob@example.com", disk, "plan.txt"));
    }

    @Test
    public void allAccountsOfTheListRunToTheEnd() throws Exception {
        write("var/accounts.list", "alice\nbob@example.com\n");
        String out = run(CMNetFileMigrateService.class);
        assertTrue(out, out.contains("done_count=2"));
        assertEquals(2, files(disk("bob@example.com")).size());
        assertEquals(0, files(disk("alice@example.com")).size());
    }

    @Test
    public void redoMakesTheFailedFolderWithItsFilesAndSkipsWhatSucceeded() throws Exception {
        NetfileErrInfo folder = new NetfileErrInfo();
        folder.setCmAccount("bob@example.com");
        folder.setIsMigrateFolder(true);
        folder.setCmMigrateId("1");
        folder.setCmMigrateName("Docs");
        folder.setCmParentFolderId(0);
        folder.setHmParentFodlerId(-1L);
        NetfileErrInfo file = new NetfileErrInfo();
        file.setCmAccount("bob@example.com");
        file.setIsMigrateFolder(false);
        file.setCmMigrateId("2");
        file.setCmMigrateName("notes.txt");
        file.setCmParentFolderId(0);
        file.setHmParentFodlerId(-1L);
        NetfileMigrationRedoSuccessInfo done = new NetfileMigrationRedoSuccessInfo();
        done.setCmAccount("bob@example.com");
        done.setCmFileId(2);
        // the log layout puts 12 characters before each record
        write("failed.log", "12-17 12:03 " + JSON.toJSONString(folder) + "\n12-17 12:03 " + JSON.toJSONString(file) + "\n");
        // plan.txt's file id 1 is also the failed folder's id; the folder is still redone
        write("success.log", "12-17 12:04 " + JSON.toJSONString(done) + "\n12-17 12:04 {\"cmAccount\":\"bob@example.com\",\"cmFileId\":1}\n");

        String out = run(FailedRedoNetfileMigrateService.class, "failed.log", "success.log");
        assertTrue(out, out.contains("done_count=1"));
        JSONObject disk = disk("bob@example.com");
        assertEquals("Docs", disk.getJSONArray("dirs").getJSONObject(0).getString("dirName"));
        long docs = disk.getJSONArray("dirs").getJSONObject(0).getLongValue("id");
        assertEquals("[plan.txt@" + docs + ":1793613600000]", files(disk).toString());
    }

    @Test
    public void indexUploadsFromLocalFilesIntoTheIndexFolders() throws Exception {
        SysConfig.init(new File(standIns.work(), "conf/hmail_rpc.xml").getPath());
        com.netease.hmail.server.migrate.netfs.remote2.MigratedNetFileLog.init(target.newFolder("netlog2").getPath());
        File a = write("files/a.txt", "a");
        File b = write("files/b.txt", "bb");
        List<String> index = Arrays.asList("carol a.txt " + a.getAbsolutePath() + " %2Fwork%2Fq1%2F 1700000000000 0",
                "carol b%20c.txt " + b.getAbsolutePath() + " %2F 1700000000000 0");
        new com.netease.hmail.server.migrate.netfs.remote2.NetFileMigrateWorker("carol", null, null, "example.com",
                "example.com", index).call();
        JSONObject disk = disk("carol@example.com");
        long q1 = disk.getJSONArray("dirs").getJSONObject(1).getLongValue("id");
        assertEquals("q1", disk.getJSONArray("dirs").getJSONObject(1).getString("dirName"));
        assertEquals(2, files(disk).size());
        assertTrue(files(disk).toString(), files(disk).get(0).startsWith("a.txt@" + q1 + ":"));
        assertTrue(files(disk).get(1).startsWith("b c.txt@-1:"));
    }

    @Test
    public void taskMakesTheIndexFoldersAndTheServerUploadsIntoThem() throws Exception {
        File a = write("files/a.txt", "a");
        File b = write("files/b.txt", "bb");
        // the root "/", a folder path without the trailing "/", times in seconds and in ms
        write("var/index/net.index", "alice a.txt " + a.getAbsolutePath() + " %2Fdocs%2Fsub 1700000000 1700000500000\n"
                + "alice b.txt " + b.getAbsolutePath() + " %2F 1700000000000 1700000100\n");
        String out = run(NetFileMigrateTask.class, "var/index/net.index", "example.com");
        assertTrue(out, new File(standIns.work(), "netfolder.info").exists());
        run(NetFileMigrateServer.class, "conf/mailmigrate.xml");

        JSONObject disk = disk("alice@example.com");
        assertEquals("[docs, sub]", Arrays.toString(new String[] {disk.getJSONArray("dirs").getJSONObject(0).getString("dirName"),
                disk.getJSONArray("dirs").getJSONObject(1).getString("dirName")}));
        long sub = disk.getJSONArray("dirs").getJSONObject(1).getLongValue("id");
        assertEquals("[a.txt@" + sub + ":1700000000000, b.txt@-1:1700000000000]", files(disk).toString());
        assertEquals(1700000500000L, disk.getJSONArray("files").getJSONObject(0).getLongValue("updateTime"));
        assertEquals(1700000100000L, disk.getJSONArray("files").getJSONObject(1).getLongValue("updateTime"));
    }

    private String run(Class<?> main, String... args) throws Exception {
        return TargetStoreRule.runMainIn(standIns.work(), Arrays.asList("-Dstub.source=" + standIns.source().getAbsolutePath(),
                "-Dstub.target=" + target.store().getAbsolutePath(), "-DHMAIL_HOME=" + standIns.work().getAbsolutePath() + "/"),
                main, args);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(standIns.work(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private JSONObject disk(String account) throws Exception {
        File f = new File(target.store(), "netdisk/" + account + "/disk.json");
        return JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** Each file as name@parent:createTime, in upload order. */
    private static List<String> files(JSONObject disk) {
        List<String> list = new ArrayList<String>();
        for (Object o : disk.getJSONArray("files")) {
            JSONObject f = (JSONObject) o;
            list.add(f.getString("fileName") + "@" + f.getLongValue("parentId") + ":" + f.getLongValue("createTime"));
        }
        return list;
    }

    private String content(String account, JSONObject disk, String name) throws Exception {
        for (Object o : disk.getJSONArray("files")) {
            if (((JSONObject) o).getString("fileName").equals(name)) {
                File f = new File(target.store(), "netdisk/" + account + "/files/" + ((JSONObject) o).getLongValue("id"));
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
