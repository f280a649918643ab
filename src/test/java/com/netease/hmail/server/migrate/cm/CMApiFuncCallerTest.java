package com.netease.hmail.server.migrate.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;

import cn.coremail.wmsvr.ExecutionContext;

import com.netease.hmail.server.migrate.cm.data.CMDataFolderInfo;
import com.tebie.cmapp.ajxvr.AJServlet;
import com.tebie.cmapp.wmsvr.WmsvrFactory;

/** The source API calls the account worker rests on, through the code's own requests and responses. */
public class CMApiFuncCallerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CMApiFuncCaller caller;

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void login() throws Exception {
        File user = new File(tmp.getRoot(), "example.com/alice");
        System.setProperty("stub.source", tmp.getRoot().getPath());
        write(new File(user, "user.json"), "{folders:[{id:1,name:'INBOX',parentId:0,system:true},"
                + "{id:100,name:'Work',parentId:0},{id:101,name:'Sub',parentId:100}]}");
        write(new File(user, "mails/m1.eml"), "Subject: a\r\n\r\nx\r\n");
        write(new File(user, "mails/m1.json"), "{fid:101,flags:{read:true},receivedDate:1600000000000}");
        write(new File(user, "mails/m2.eml"), "Subject: b\r\n\r\ny\r\n");
        write(new File(user, "mails/m2.json"), "{fid:1,receivedDate:1600000001000}");

        MockServletConfig config = new MockServletConfig();
        config.getServletContext().setAttribute("cn.coremail.wmsvr.SERVICE_NAME", "test");
        AJServlet servlet = new AJServlet();
        servlet.init(config);
        CMServiceProvider provider = new CMProviderWithServlet(servlet);
        // the worker's login: the caller vouches for the uid
        provider.initContext(null, null, new MockHttpServletRequest(), null);
        ExecutionContext context = WmsvrFactory.getCurrentContext();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("authenticatedUid", "alice@example.com");
        CMUserLoginRequest login = new CMUserLoginRequest();
        context.callFunc(login.getFuncName(), login.toApiParam(), properties);
        assertEquals("S_OK", context.getResultCode());
        caller = new CMApiFuncCaller((String) ((Map<?, ?>) context.getResultVar()).get("sid"), provider);
    }

    @After
    public void clear() {
        System.clearProperty("stub.source");
    }

    @Test
    public void foldersNestAndCount() throws Exception {
        CMGetFoldersResponse response = new CMGetFoldersResponse();
        caller.callFunc(new CMGetAllFoldersRequest(), response);
        assertEquals(2, response.getFolderList().size());
        CMDataFolderInfo work = response.getFolderList().get(1);
        assertEquals("Work", work.getFolderName());
        assertTrue(response.getFolderList().get(0).getFlags().isSystem());
        CMDataFolderInfo sub = work.getSubFolderList().get(0);
        assertEquals(101L, sub.getFolderId());
    }

    @Test
    public void listFromReceivedDateInclusive() throws Exception {
        CMListMessageRequest request = new CMListMessageRequest();
        request.setOrder("receivedDate");
        request.setDesc(false);
        request.setFilterReceivedStartDate(new Date(1600000000000L));
        CMListMessageResponse response = new CMListMessageResponse();
        caller.callFunc(request, response);
        assertEquals(2, response.getMailList().size());
        assertEquals("m1", response.getMailList().get(0).get("id"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) response.getMailList().get(0).get("flags")).get("read"));

        request.setFilterReceivedStartDate(new Date(1600000000001L));
        caller.callFunc(request, response);
        assertEquals(1, response.getMailList().size());
    }

    @Test
    public void failingCallThrowsWithItsCode() throws Exception {
        try {
            caller.callFunc(new CMGetContactSchemaRequest(), new CMDefaultResponse());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("FA_UNKNOWN_FUNCTION"));
        }
    }
}
