/*
 * Holds message, unread and thread counts and byte sizes for one folder. readFromApiResult fills
 * it from an API map of Long values, while CMDataFolderInfo builds its stats through the setters
 * from a map read with Integer counts.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.Map;

public class CMDataFolderStats {
	private int messageCount;
	private long messageSize;
	private int unreadMessageCount;
	private long unreadMessageSize;
	private int threadCount;
	private int unreadThreadCount;

	/**
	 * Every value must be a Long; counts are narrowed with intValue, so 3000000000L becomes
	 * -1294967296, while sizes stay long. An Integer value throws ClassCastException, and a
	 * missing key leaves that field as it was, which is 0 on a new object.
	 */
	public void readFromApiResult(Map statsMap) throws Exception {
		Object value = statsMap.get("messageCount");
		if(value != null)
			this.messageCount = ((Long)value).intValue();
		value = statsMap.get("messageSize");
		if(value != null)
			this.messageSize = (Long)value;
		value = statsMap.get("unreadMessageCount");
		if(value != null)
			this.unreadMessageCount = ((Long)value).intValue();
		value = statsMap.get("unreadMessageSize");
		if(value != null)
			this.unreadMessageSize = (Long)value;
		value = statsMap.get("threadCount");
		if(value != null)
			this.threadCount = ((Long)value).intValue();
		value = statsMap.get("unreadThreadCount");
		if(value != null)
			this.unreadThreadCount = ((Long)value).intValue();
	}
	
	public int getMessageCount() {
		return messageCount;
	}
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	public long getMessageSize() {
		return messageSize;
	}
	public void setMessageSize(long messageSize) {
		this.messageSize = messageSize;
	}
	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}
	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}
	public long getUnreadMessageSize() {
		return unreadMessageSize;
	}
	public void setUnreadMessageSize(long unreadMessageSize) {
		this.unreadMessageSize = unreadMessageSize;
	}
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	public int getUnreadThreadCount() {
		return unreadThreadCount;
	}
	public void setUnreadThreadCount(int unreadThreadCount) {
		this.unreadThreadCount = unreadThreadCount;
	}
	
	
}
