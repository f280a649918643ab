/*
 * Maps folder names, in Chinese or English, to system folder ids, with both spellings of a folder
 * sharing one id. The static block fills the table once.
 */
package com.netease.hmail.server.migrate.hmail;

import java.util.HashMap;
import java.util.Map;

public class HMailSystemFolderMap {
    private static Map<String, Integer> map = new HashMap<String, Integer>();
    static {
        map.put("收件箱", 1);
        map.put("inbox",1);
        map.put("草稿箱", 2);
        map.put("draft", 2);
        map.put("已发送", 3);
        map.put("sent",3);
        map.put("已删除", 4);
        map.put("trash", 4);
        map.put("垃圾邮件", 5);
        map.put("spam", 5);
        map.put("病毒邮件", 6);
        map.put("virus", 6);
        map.put("广告邮件", 7);
        map.put("advertisement", 7);
        map.put("订阅邮件", 18);
        map.put("subscribed", 18);
        map.put("quarantine", 89);
        map.put("隔离邮件", 89);
        map.put("发件箱", 90);
        map.put("outbox", 90);   
    }
    
    /**
     * Returns null for unknown names; matching is exact and case-sensitive, so "Inbox" is not
     * found.
     */
    public static Integer getSystemFidByName(String name) {
        return map.get(name);
    }
    public static boolean contain(String name) {
        return map.containsKey(name);
    }
}
