package com.netease.hmail.server.migrate.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.ScratchDbRule;
import com.netease.hmail.server.migrate.SysConfig;
import com.netease.hmail.server.migrate.TargetStoreRule;

/**
 * internal.Migrate's convert round on the example domain, listed for manual conversion: each of
 * its accounts goes through the account worker's conversion path into the temporary target domain
 * example.com.move. The run ends before the organization's switch starts.
 */
public class MigrateTest {
    private final TargetStoreRule target = new TargetStoreRule();
    private final SourceStandIns standIns = new SourceStandIns(target);
    private final ScratchDbRule orgDb = new ScratchDbRule("orgdb");
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns).around(orgDb);

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void convertRoundMigratesEveryAccountOfTheListedDomainOnItsConversionPath() throws Exception {
        File var = new File(standIns.work(), "var");
        var.mkdirs();
        Files.write(new File(var, "manual_convert.list").toPath(), "example.com\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(var, "migrate.list").toPath(), "example.com\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(var, "mail_report.list").toPath(), "admin@example.com\n".getBytes(StandardCharsets.UTF_8));
        standIns.setting("night-start", "00:00");
        standIns.setting("night-end", "23:59");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(standIns.zone());
        standIns.setting("end-execute-time", df.format(new Date(System.currentTimeMillis() + 30000L)));
        standIns.options.add("-Dstub.orgdb=" + orgDb.name());

        String out = standIns.run(Migrate.class);
        assertTrue(out, out.contains("1 domains ready to convert"));
        assertTrue(out, out.contains("domain CAN convert to HM, domainName: example.com"));
        assertTrue(out, out.contains("[orgConvert] convert not start, time out"));

        JSONObject domain = JSON.parseObject(read(new File(target.store(), "domains/example.com.move.json")));
        assertTrue(domain.getJSONObject("flags").getBooleanValue("migrateFromCoremail"));
        assertTrue(read(new File(target.store(), "audit.log")).contains("migrateAuditRules domain=example.com orgId=21"));
        // the conversion path's steps: carol's tags, delivery history and scheduled mail, alice's POP agents
        long carol = JSON.parseObject(read(new File(target.store(), "accounts/carol@example.com.move.json"))).getLongValue("id");
        assertEquals(2, JSON.parseArray(read(new File(target.store(), "mailboxes/" + carol + "/tags.json"))).size());
        assertEquals(2, JSON.parseArray(read(new File(target.store(), "mailboxes/" + carol + "/deliverystatus.json"))).size());
        assertEquals(1, JSON.parseArray(read(new File(target.store(), "mailboxes/" + carol + "/scheduled.json"))).size());
        long alice = JSON.parseObject(read(new File(target.store(), "accounts/alice@example.com.move.json"))).getLongValue("id");
        assertEquals(2, JSON.parseArray(read(new File(target.store(), "mailboxes/" + alice + "/agents.json"))).size());

        // the round's report mail; nothing was converted, so the domain stays in the migrate list
        File[] mails = new File(target.store(), "relay").listFiles();
        String report = read(mails[0]) + (mails.length > 1 ? read(mails[1]) : "");
        assertTrue(report, report.contains("Subject: CONVERT Domain Report"));
        assertTrue(report, report.contains("0 domain convert success; 0 domain convert failed."));
        assertEquals("example.com", read(new File(var, "migrate.list")).trim());
    }

    /** With the night from 23:00 to 06:00, a round that starts at 23:30 is inside it until the next morning. */
    @Test
    public void aRoundStartedInTheNightsFirstHourGetsTheNightEndingNextMorning() throws Exception {
        File conf = new File(standIns.work(), "night.xml");
        Files.write(conf.toPath(), "<hmail_rpc><night-start>23:00</night-start><night-end>06:00</night-end></hmail_rpc>"
                .getBytes(StandardCharsets.UTF_8));
        SysConfig.init(conf.getPath());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 30);
        long t = c.getTimeInMillis();
        assertTrue(Migrate.calculateNightScope(t, true) < t);
        assertEquals(t + 6.5 * 3600000, Migrate.calculateNightScope(t, false), 3600000);
    }
}
