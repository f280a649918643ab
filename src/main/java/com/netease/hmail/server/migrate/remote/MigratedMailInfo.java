/*
 * Holds one account's migration progress: the account id, the end time in milliseconds of the last
 * fetch, and the ids of delivered mails and of scheduled mails already imported. MigratedMailLog
 * stores these records and writes each one as a JSON line, which fastjson reads back through the
 * getters and setters. contains tells whether a message id is already in either list, so a caller
 * can skip mails that were already imported.
 */
package com.netease.hmail.server.migrate.remote;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MigratedMailInfo implements Serializable {
    private static final long serialVersionUID = -597499628610657830L;

    /**
     * The key under which MigratedMailLog stores this record.
     */
    private String uid;
    private long endTime; // 上次收信截止的时间，单位为毫秒
    /**
     * Both lists start empty, so addMid and addScheduleMid work on a fresh object.
     */
    private List<String> mids = new LinkedList<String>(); // 已经导入的投递邮件ID
    private List<String> scheduleMids = new LinkedList<String>(); // 已经导入的定时邮件ID

    /**
     * @return the uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return the endTime
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the mids
     */
    public List<String> getMids() {
        return mids;
    }

    /**
     * @param mids the mids to set
     */
    public void setMids(List<String> mids) {
        this.mids = mids;
    }

    public void addMid(String mid) {
        mids.add(mid);
    }

    /**
     * @return the scheduleMids
     */
    public List<String> getScheduleMids() {
        return scheduleMids;
    }

    /**
     * @param scheduleMids the scheduleMids to set
     */
    public void setScheduleMids(List<String> scheduleMids) {
        this.scheduleMids = scheduleMids;
    }

    public void addScheduleMid(String mid) {
        scheduleMids.add(mid);
    }

    /**
     * Manual check: builds one record and parses a JSON sample. It then prints the uid, end time
     * and mid count for each JSON line of the file mail.test in the working directory; any read or
     * parse error is printed and stops the loop.
     */
    public static void main(String[] args) {
        Map<String, MigratedMailInfo> maps = new HashMap<String, MigratedMailInfo>();
        MigratedMailInfo info = new MigratedMailInfo();
        info.setUid("test@163.com");
        info.setEndTime(100000L);
        info.addMid("mid1");
        info.addMid("mid2");
        maps.put(info.getUid(), info);
        info = JSON.parseObject("{\"endTime\":100001,\"mids\":[\"mid1\",\"mid2\"],\"uid\":\"test@163.com\"}", MigratedMailInfo.class);
        BufferedReader br = null;
        try {
            String line = null;
            br = new BufferedReader(new InputStreamReader(new FileInputStream("mail.test")));
            while ((line = br.readLine()) != null) {
                MigratedMailInfo mailInfo = new MigratedMailInfo();
                mailInfo = JSON.parseObject(line, MigratedMailInfo.class);
                System.out.println(mailInfo.getUid());
                System.out.println(mailInfo.getEndTime());
                System.out.println(mailInfo.getMids().size());
            }
        } catch(Exception e) {
            e.printStackTrace();
            ;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 是否包含mid
     */
    public boolean contains(String mid) {
        // Linear scans of both linked lists, delivered ids first, so the cost grows with the
        // number of imported mails.
        if (mids.contains(mid)) {
            return true;
        }

        if (scheduleMids.contains(mid)) {
            return true;
        }

        return false;
    }

    /**
     * 清空mid
     */
    public void clearMids() {
        // Only the delivered ids are cleared; the scheduled ids and the end time are kept.
        mids.clear();
    }
}
