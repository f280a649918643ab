package com.netease.hmail.server.migrate.contacts;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class EYouContactTest {
    @Test
    public void mainPrintsSampleContactItsJsonAndTheParsedLine() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            EYouContact.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString("UTF-8").split("\r?\n");
        assertEquals(8, lines.length);
        assertEquals("account=2@test.example, contact=王五, contact_id=1, group={同学, 朋友, 同事}, element={"
                + "[\"ad\", \"zhejiang,hangzhou\"], [\"ei\", \"user1@mail.example\"], [\"ti\", \"13800000000\"]}", lines[0]);
        assertEquals(JSON.parseObject("{\"account\":\"2@test.example\",\"contactElement\":{\"ad\":\"zhejiang,hangzhou\","
                + "\"ei\":\"user1@mail.example\",\"ti\":\"13800000000\"},\"contactGroups\":[\"同学\",\"朋友\",\"同事\"],"
                + "\"contactID\":1,\"contactName\":\"王五\"}"), JSON.parseObject(lines[1]));
        assertEquals(Arrays.asList("同学", "朋友", "同事"), Arrays.asList(lines).subList(2, 5));
        assertEquals(new HashSet<>(Arrays.asList("[ad:zhejiang,hangzhou]", "[ei:user1@mail.example]",
                "[ti:13800000000]")), new HashSet<>(Arrays.asList(lines).subList(5, 8)));
    }
}
