package com.netease.hmail.server.migrate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stub.SourceSocketApi;

/** utils.ApiUtil through the socket API, answered by the listener from a temporary source store. */
public class ApiUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerSocket listener;
    private File userJson;

    @Before
    public void start() throws Exception {
        System.setProperty("stub.source", tmp.getRoot().getPath());
        userJson = new File(tmp.getRoot(), "example.com/alice/user.json");
        userJson.getParentFile().mkdirs();
        Files.write(userJson.toPath(), "{attrs:{cos_subsets:'1,40',autorepmode:'0'}}".getBytes(StandardCharsets.UTF_8));
        listener = SourceSocketApi.start(0);
    }

    @After
    public void stop() throws Exception {
        listener.close();
        System.clearProperty("stub.source");
    }

    @Test
    public void readsAndChangesAttributes() throws Exception {
        ApiUtil api = new ApiUtil("127.0.0.1", listener.getLocalPort());
        assertEquals(Collections.singletonMap("cos_subsets", "1,40"), api.getUserAttr("alice@example.com", "cos_subsets"));

        assertTrue(api.alterUserAttr("alice@example.com", "autorepmode=1&nick=" + URLEncoder.encode("张三", "GBK")));
        JSONObject attrs = JSON.parseObject(new String(Files.readAllBytes(userJson.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("attrs");
        assertEquals("1", attrs.getString("autorepmode"));
        assertEquals("张三", attrs.getString("nick"));
        assertEquals("张三", api.getUserAttr("alice@example.com", "nick").get("nick"));
    }

    /**
     * After the retries fail, the I/O error is reported as a failed call, not a null context. The
     * host is named "localhost" so that no client cached for 127.0.0.1 and a reused port answers.
     */
    @Test
    public void closedListenerFailsTheCall() throws Exception {
        int port = listener.getLocalPort();
        listener.close();
        assertNull(new ApiUtil("localhost", port).getUserAttr("alice@example.com", "cos_subsets"));
    }
}
