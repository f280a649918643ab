/*
 * Holds one account's migration record: its uid, an end time, the mail ids already handled and a
 * second list of scheduled mail ids. The field names match the JSON keys, so fastjson can read a
 * record from one JSON line, as main does. contains searches both lists, while clearMids empties
 * only the plain mid list.
 */
package com.netease.hmail.server.migrate.search;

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

	private String uid;
	private long endTime;
	/**
	 * Both lists are LinkedLists, so the lookups in contains scan each element in turn.
	 */
	private List<String> mids = new LinkedList<String>();
	private List<String> scheduleMids = new LinkedList<>();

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

	public void setMids(List<String> mids) {
		this.mids = mids;
	}

	/**
	 * No duplicate check: adding "mid1" twice stores it twice.
	 */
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

	@SuppressWarnings("resource")
	public static void main(String[] args) {
		Map<String, MigratedMailInfo> maps = new HashMap<String, MigratedMailInfo>();
		MigratedMailInfo info = new MigratedMailInfo();
		info.setUid("test@mail.example");
		info.setEndTime(100000L);
		info.addMid("mid1");
		info.addMid("mid2");
		maps.put(info.getUid(), info);
		String line = "{\"endTime\":100001,\"mids\":[\"mid1\",\"mid2\"],\"uid\":\"test@mail.example\"}";
		info = JSON.parseObject(line, MigratedMailInfo.class);
		BufferedReader br = null;
		try {
			String inFilePath = "mail.test";
			br = new BufferedReader(new InputStreamReader(new FileInputStream(inFilePath)));
			String newLine = null;
			while ((newLine = br.readLine()) != null) {
				MigratedMailInfo mailInfo = new MigratedMailInfo();
				mailInfo = JSON.parseObject(newLine, MigratedMailInfo.class);
				System.out.println(mailInfo.getUid());
				System.out.println(mailInfo.getEndTime());
				System.out.println(mailInfo.getMids().size());
			}
		} catch (Exception e) {
			e.printStackTrace();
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
	 * A mid counts as present if it is in either list, so a scheduled mid matches even after
	 * clearMids.
	 */
	public boolean contains(String mid) {
		if (mids.contains(mid) || scheduleMids.contains(mid)) {
			return true;
		}
		return false;
	}

	/**
	 * Only mids is cleared; scheduleMids keeps its entries.
	 */
	public void clearMids() {
		mids.clear();
	}
}
