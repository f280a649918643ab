/*
 * Builds a folder tree from the API's nested folder maps: parseApiJsonObject reads the id, name,
 * flags and statistics of one folder, then calls itself for each child map and attaches the
 * results as sub-folders. Id and name are always overwritten, while flags, stats and sub-folders
 * missing from a map keep the value the object already had.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMDataFolderInfo{
	/**
	 * Fixed ids for the built-in folders, held as long to match getFolderId.
	 */
	public static final long INBOX = 1;
	public static final long DRAFT = 2;
	public static final long SENT = 3;
	public static final long DELETED = 4;
	public static final long TRASH = 5;
	public static final long VIRUS = 6;
	public static final long AD = 7;
	public static final long SUBSCRIBED = 18;
	
	
	private long mailBoxId;
	private String mailBoxName;
	private CMDataBoxFlags flags;
	private List<CMDataFolderInfo> subFolderList = new ArrayList<CMDataFolderInfo>();
	private CMDataFolderStats stats = null;

	public void parseApiJsonObject(Map boxMap) throws Exception 
	{ 
		// The id must be an Integer: it is unboxed and widened to long, so a Long value throws
		// ClassCastException and a missing id throws NullPointerException.
		this.mailBoxId = (Integer)boxMap.get("id"); 
		this.mailBoxName = (String)boxMap.get("name"); 

		Map flagMap = (Map)boxMap.get("flags"); 
		if(flagMap != null)
		{ 
			CMDataBoxFlags flags = new CMDataBoxFlags(); 
			Boolean flagValue = (Boolean)flagMap.get("system"); 

			// An absent or null flag entry counts as false, same as an explicit false.
			if(flagValue != null && flagValue)
			{ 
				flags.setSystem(true); 
			} 
			else 
			{ 
				flags.setSystem(false); 
			} 

			flagValue = (Boolean)flagMap.get("pop"); 
			if(flagValue != null && flagValue) 
			{ 
				flags.setPop3(true); 
			} 
			else 
			{ 
				flags.setPop3(false); 
			} 
			this.setFlags(flags); 
		} 

		Map statMap = (Map)boxMap.get("stats");
		if(statMap != null)
		{ 
			CMDataFolderStats stats = new CMDataFolderStats(); 
			// Counts are read as Integer and sizes as Long here, and each missing entry leaves
			// that statistic at 0 on the fresh stats object.
			Integer messageCount = (Integer)statMap.get("messageCount"); 
			Long messageSize= (Long)statMap.get("messageSize"); 
			Integer unreadMessageCount = (Integer)statMap.get("unreadMessageCount"); 
			Long unreadMessageSize = (Long)statMap.get("unreadMessageSize"); 
			Integer threadCount = (Integer)statMap.get("threadCount"); 
			Integer unreadThreadCount = (Integer)statMap.get("unreadThreadCount"); 

			if(messageCount != null) 
				stats.setMessageCount(messageCount); 
			if(messageSize != null) 
				stats.setMessageSize(messageSize); 
			if(unreadMessageCount != null) 
				stats.setUnreadMessageCount(unreadMessageCount); 
			if(unreadMessageSize != null) 
				stats.setUnreadMessageSize(unreadMessageSize); 
			if(threadCount != null) 
				stats.setThreadCount(threadCount); 
			if(unreadThreadCount != null) 
				stats.setUnreadThreadCount(unreadThreadCount); 
			this.setStats(stats); 
		} 
		
		// Each child map becomes a new CMDataFolderInfo parsed by this same method, so the call
		// recurses once per nesting level; an exception in any child stops the whole parse.
		List<Object> subFolders = (List<Object>) boxMap.get("children");
		List<CMDataFolderInfo> sfList = new ArrayList<CMDataFolderInfo>();
		
		if(subFolders != null)
		{ 
			for(Object subFolder : subFolders)
			{
				Map subFolderMap = (Map)subFolder; 
				CMDataFolderInfo subFolderInfo = new CMDataFolderInfo(); 
				subFolderInfo.parseApiJsonObject(subFolderMap); 
				sfList.add(subFolderInfo); 
			} 
		} 
		
		// The list is replaced only when at least one child was parsed, so a folder with no
		// children keeps its existing list, which starts empty.
		if(sfList.size() > 0)
		{
			this.subFolderList = sfList;
		}

	} 
	
	
	public long getFolderId() {
		return mailBoxId;
	}
	public void setFolderId(int folderId) {
		this.mailBoxId = folderId;
	}
	public String getFolderName() {
		return mailBoxName;
	}
	public void setFolderName(String folderName) {
		this.mailBoxName = folderName;
	}
	public CMDataBoxFlags getFlags() {
		return flags;
	}
	public void setFlags(CMDataBoxFlags flags) {
		this.flags = flags;
	}
	public List<CMDataFolderInfo> getSubFolderList() {
		return subFolderList;
	}
	public void setSubFolderList(List<CMDataFolderInfo> subFolderList) {
		this.subFolderList = subFolderList;
	}
	public CMDataFolderStats getStats() {
		return stats;
	}
	public void setStats(CMDataFolderStats stats) {
		this.stats = stats;
	}
	
}
