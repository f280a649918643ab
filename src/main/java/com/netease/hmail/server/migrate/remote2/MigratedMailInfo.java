/*
 * Serializable record of one user's migration progress: the uid, a cutoff time, and two lists of
 * mids, one for migrated mail and one for scheduled mail, which contains checks together. main is
 * a standalone fastjson example. It parses one JSON object per line of a local file named
 * mail.test and prints each object's fields.
 */
package com.netease.hmail.server.migrate.remote2;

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
     * 用户的uid
     */
    private String uid;

    /**
     * 迁移的截止时间
     */
    private long endTime;

    /**
     * 已经成功迁移的邮件id
     */
    private List<String> mids = new LinkedList<String>();

    /**
     * 定时邮件的邮件mid
     */
    private List<String> scheduleMids = new LinkedList<String>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public List<String> getMids() {
        return mids;
    }

    /**
     * Replaces the list reference, so addMid, contains and clearMids then act on the list passed
     * in.
     */
    public void setMids(List<String> mids) {
        this.mids = mids;
    }

    public void addMid(String mid) {
        this.mids.add(mid);
    }

    public List<String> getScheduleMids() {
        return scheduleMids;
    }

    public void setScheduleMids(List<String> scheduleMids) {
        this.scheduleMids = scheduleMids;
    }

    public void addScheduleMid(String mid) {
        this.scheduleMids.add(mid);
    }

    /**
     * Any failure, including a missing mail.test, is printed as a stack trace rather than thrown.
     */
    public static void main(String[] args) {
        Map<String, MigratedMailInfo> maps = new HashMap<>();
        MigratedMailInfo info = new MigratedMailInfo();
        info.setUid("test@mail.example");
        info.setEndTime(100000);
        info.addMid("mid1");
        info.addMid("mid2");

        maps.put(info.getUid(), info);
        info = JSON.parseObject("{\"endTime\":100001,\"mids\":[\"mid1\",\"mid2\"],\"uid\":\"test@mail.example\"}", MigratedMailInfo.class);

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream("mail.test")));
            String line = null;
            while ((line = br.readLine()) != null) {
                MigratedMailInfo mailInfo = new MigratedMailInfo();
                mailInfo = JSON.parseObject(line, MigratedMailInfo.class);
                System.out.println(mailInfo.getUid());
                System.out.println(mailInfo.getEndTime());
                System.out.println(mailInfo.getMids().size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br!=null)
                try {
                    br.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Linear scans of both lists, so a mid found in either one counts, and the cost grows with the
     * number of recorded mids.
     */
    public boolean contains(String mid) {
        if (mids.contains(mid)) {
            return true;
        }

        if (scheduleMids.contains(mid)) {
            return true;
        }

        return false;
    }

    /**
     * Empties only the migrated list; scheduleMids is kept.
     */
    public void clearMids() {
        mids.clear();
    }


}
