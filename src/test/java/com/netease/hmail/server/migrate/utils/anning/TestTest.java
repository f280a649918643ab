package com.netease.hmail.server.migrate.utils.anning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;

import org.junit.Test;

public class TestTest {
    @Test
    public void mainPrintsTheSampleOperationLogUrlEncoded() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            com.netease.hmail.server.migrate.utils.anning.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String line = buf.toString("UTF-8").trim();
        assertTrue(line, line.startsWith("%7B%22account_id%22%3A12098978%2C%22id%22%3A%227f000001033d42c0678f32a80000000100002918%22"));
        assertTrue(line, line.matches("[A-Za-z0-9%._*+-]+"));
        String json = URLDecoder.decode(line, "UTF-8");
        assertEquals("\u5f7b\u5e95\u5220\u9664\u5e10\u53f7", com.alibaba.fastjson.JSON.parseObject(json).getString("op_name"));
    }
}
