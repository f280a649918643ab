package com.netease.hmail.server.migrate.utils.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class TestTest {
    @Test
    public void mainPrintsDomainsWithCount() throws Exception {
        Path log = Paths.get("t.log.1");
        Files.write(log, Arrays.asList("101,domain=a.example,ORG_COS_ID_COUNT=0",
                "200,domain=b.example,ORG_SMS_COUNT=0,bad", "200,domain=c.example,ORG_SMS_COUNT=3",
                "301,domain=d.example,ORG_COS_ID_COUNT=null"), StandardCharsets.UTF_8);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            com.netease.hmail.server.migrate.utils.tool.Test.main(new String[0]);
        } finally {
            System.setOut(old);
            Files.deleteIfExists(log);
        }
        assertEquals(Arrays.asList("a.example", "xxxxxxxxxxxxxbad", "c.example", "d.example"),
                Arrays.asList(out.toString("UTF-8").split("\\R")));
    }
}
