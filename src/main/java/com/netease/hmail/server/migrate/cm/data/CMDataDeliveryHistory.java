/*
 * Fills a sent-message tracking record from one API result map and exposes each field through a
 * getter and setter pair; readFromApiMap overwrites every field on each call.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.Date;
import java.util.Map;

/**
 * 已发送消息跟踪类
 */
public class CMDataDeliveryHistory {

	private String tid;

	private String msgid;

	private String subj;
	private String to;
	private String to_name;
	/**
	 * Taken from the map as a Date object, not parsed from text.
	 */
	private Date modtime;
	private int result;
	private int cnt;
	/**
	 * These defaults matter only before the first readFromApiMap call, which sets this and the two
	 * fields below from the map.
	 */
	private boolean recallable = false;

	private int rclResult = 0;

	private int msgType = 0;

	/**
	 * Text and date fields become null when their key is missing; numeric fields accept any Number
	 * and are narrowed with intValue, so a Long 7 becomes 7, and a missing number becomes 0. A
	 * value of the wrong type makes its cast throw ClassCastException partway through, leaving
	 * earlier fields already replaced.
	 */
	public void readFromApiMap(Map<String, Object> apiMap) {
		this.tid = (String) apiMap.get("tid");
		this.msgid = (String) apiMap.get("msgid");
		this.subj = (String) apiMap.get("subj");
		this.to = (String) apiMap.get("to");
		this.to_name = (String) apiMap.get("to_name");
		this.modtime = (Date) apiMap.get("modtime");
		Number number = (Number) apiMap.get("result");
		if (number != null) {
			this.result = number.intValue();
		} else {
			this.result = 0;
		}

		number = (Number) apiMap.get("cnt");
		if (number != null) {
			this.cnt = number.intValue();
		} else {
			this.cnt = 0;
		}

		Boolean recallableFlag = (Boolean) apiMap.get("recallable");
		// Only an explicit Boolean true counts; null or false both give false.
		this.recallable = Boolean.TRUE.equals(recallableFlag);

		number = (Number) apiMap.get("rclResult");
		if (number != null) {
			this.rclResult = number.intValue();
		} else {
			this.rclResult = 0;
		}

		number = (Number) apiMap.get("msgType");
		if (number != null) {
			this.msgType = number.intValue();
		} else {
			this.msgType = 0;
		}
	}

	public String getTid() {
		return this.tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getMsgid() {
		return this.msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}


	public String getSubj() {
		return subj;
	}

	public void setSubj(String subj) {
		this.subj = subj;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getTo_name() {
		return to_name;
	}

	public void setTo_name(String to_name) {
		this.to_name = to_name;
	}

	public Date getModtime() {
		return modtime;
	}

	public void setModtime(Date modtime) {
		this.modtime = modtime;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}

	public boolean isRecallable() {
		return recallable;
	}

	public void setRecallable(boolean recallable) {
		this.recallable = recallable;
	}

	public int getRclResult() {
		return rclResult;
	}

	public void setRclResult(int rclResult) {
		this.rclResult = rclResult;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

}
