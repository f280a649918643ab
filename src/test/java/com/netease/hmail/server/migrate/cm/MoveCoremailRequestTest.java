package com.netease.hmail.server.migrate.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.server.migrate.SysConfig;
import com.sun.net.httpserver.HttpServer;

import stub.SourceStore;
import stub.StubServer;

/** The move service's domain and account-start requests, answered by the stand-in server from a source store. */
public class MoveCoremailRequestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("stub.source");
    }

    @Test
    public void domainAndAccountStart() throws Exception {
        File source = tmp.newFolder("source");
        System.setProperty("stub.source", source.getPath());
        write(new File(source, "example.com/domain.json"), "{domainId:12,orgId:7}");
        write(new File(source, "example.com/bob/user.json"),
                "{status:'suspended',expireTime:1700000000000,services:['sms']}");
        server = StubServer.start(0);
        File conf = tmp.newFile("hmail_rpc.xml");
        write(conf, "<hmail_rpc><movecoremail-url>http://127.0.0.1:" + server.getAddress().getPort()
                + "/movecoremail/api?</movecoremail-url></hmail_rpc>");
        SysConfig.init(conf.getPath());

        GetDomainRequest getDomain = new GetDomainRequest();
        getDomain.setDomain("example.com");
        GetDomainResponse domain = (GetDomainResponse) getDomain.execute();
        assertEquals(Long.valueOf(12), domain.getDomainID());
        assertEquals(Long.valueOf(7), domain.getOrg_id());

        MoveAccountStartRequest start = new MoveAccountStartRequest();
        start.setDomainID(domain.getDomainID());
        start.setAccountName("bob");
        MoveAccountStartResponse account = (MoveAccountStartResponse) start.execute();
        assertEquals(AccountStatus.DISABLED, account.getStatus());
        assertEquals(1700000000000L, account.getExpireTime().getTime());
        assertTrue(account.getIsSms());
        assertEquals(Boolean.FALSE, account.getIsPushMail());
        assertTrue(SourceStore.user("bob@example.com").getBooleanValue("locked"));
    }
}
