package com.netease.hmail.server.migrate.internal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import com.netease.hmail.server.migrate.TargetStoreRule;
import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;
import com.netease.hmail.server.migrate.internal.SourceStandIns;
import com.netease.hmail.server.migrate.internal.http.request.GetAllFoldersRequest;
import com.netease.hmail.server.migrate.internal.http.request.GetAllFoldersResponse;
import com.netease.hmail.server.migrate.internal.http.request.LoginRequest;
import com.netease.hmail.server.migrate.internal.http.request.LoginResponse;
import com.netease.hmail.server.migrate.internal.http.utils.XmlParser;

/** The HTTP caller, its responses and the XML parser against the stand-in server in this JVM. */
public class HttpApiTest {
    private final TargetStoreRule target = new TargetStoreRule();
    private final SourceStandIns standIns = new SourceStandIns(target);
    @Rule
    public RuleChain rules = RuleChain.outerRule(target).around(standIns);

    private HttpFuncCaller caller() throws Exception {
        String conf = new String(Files.readAllBytes(new File(standIns.work(), "conf/hmail_rpc.xml").toPath()),
                StandardCharsets.UTF_8);
        return new HttpFuncCaller(conf.replaceAll("(?s).*<http-caller-url>([^<]*)<.*", "$1"));
    }

    private LoginResponse login(HttpFuncCaller caller) {
        LoginRequest request = new LoginRequest();
        request.setUid("alice@example.com");
        request.setPwd("<any>");
        LoginResponse response = new LoginResponse();
        caller.callFunc(request, response);
        return response;
    }

    private GetAllFoldersResponse folders(HttpFuncCaller caller) {
        GetAllFoldersResponse response = new GetAllFoldersResponse();
        caller.callFunc(new GetAllFoldersRequest(), response);
        return response;
    }

    @Test
    public void callsAfterLoginNeedTheSidAndTheSessionCookie() throws Exception {
        HttpFuncCaller caller = caller();
        LoginResponse login = login(caller);
        assertTrue(login.loginSuccess());
        assertTrue(login.getCookie(), login.getCookie().matches("Coremail=\\w+"));
        caller.setSid(login.getSid());
        assertFalse(folders(caller).isSuccess());
        caller.setCookie(login.getCookie());
        assertTrue(folders(caller).isSuccess());
    }

    @Test
    public void aLongNonAsciiAnswerIsDecodedWhole() throws Exception {
        File user = new File(standIns.source(), "example.com/alice/user.json");
        String name = new String(new char[1500]).replace("\0", "项");
        String json = new String(Files.readAllBytes(user.toPath()), StandardCharsets.UTF_8).replace("\"Reports\"",
                "\"" + name + "\"");
        Files.write(user.toPath(), json.getBytes(StandardCharsets.UTF_8));
        HttpFuncCaller caller = caller();
        LoginResponse login = login(caller);
        caller.setSid(login.getSid());
        caller.setCookie(login.getCookie());
        GetAllFoldersResponse folders = folders(caller);
        assertTrue(folders.isSuccess());
        CMDataFolderInfo projects = folders.getFolderList().get(4);
        assertEquals(name, projects.getSubFolderList().get(0).getFolderName());
        assertEquals(1, projects.getStats().getMessageCount());
    }

    @Test
    public void xmlValuesKeepTheirTypes() throws Exception {
        Map<String, Object> result = XmlParser.parseParamsXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>"
                + "<code>S_OK</code><object name=\"var\"><int name=\"i\">1</int><long name=\"l\">2</long>"
                + "<boolean name=\"b\">TRUE</boolean><date name=\"d\">2026-11-02 10:00:00</date><array name=\"a\">"
                + "<string> x </string><object><string name=\"k\">v</string></object></array></object></result>");
        assertEquals("S_OK", result.get("code"));
        @SuppressWarnings("unchecked")
        Map<String, Object> var = (Map<String, Object>) result.get("var");
        assertEquals(1, var.get("i"));
        assertEquals(2L, var.get("l"));
        assertEquals(true, var.get("b"));
        assertTrue(var.get("d") instanceof Date);
        List<?> a = (List<?>) var.get("a");
        assertEquals(" x ", a.get(0));
        assertEquals("v", ((Map<?, ?>) a.get(1)).get("k"));
    }
}
