/*
 * Builds the mbox:listMessages payload from an optional order, a desc flag, a limit and an
 * optional received-date range. Setters only store values; getPayload writes them as XML each time
 * it is called.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListMessageRequest extends AbstractHttpRequest {

	private final List<Long> fidList = new ArrayList<Long>();
	private String order = null;
	private boolean desc;
	private int start = 0;
	/**
	 * -1 is sent unless setLimit is called.
	 */
	private int limit = -1;
	private Date filterReceivedStartDate = null;
	private Date filterReceivedEndDate = null;
	private Date filterSentStartDate = null;
	private Date filterSentEndDate = null;
	
	public void setOrder(String order) {
		this.order = order;
	}
	
	public void setDesc(boolean desc) {
		this.desc = desc;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public void setFilterReceivedStartDate(Date filterReceivedStartDate) {
		this.filterReceivedStartDate = filterReceivedStartDate;
	}
	
	public void setFilterReceivedEndDate(Date filterReceivedEndDate) {
		this.filterReceivedEndDate = filterReceivedEndDate;
	}

	@Override
	public String getFuncName() {
		return "mbox:listMessages";
	}
	
	@Override
	public String getPayload() {
		StringBuilder sb = new StringBuilder("");
		sb.append("<object>");
		
		// order is written only when it is set, while desc and limit are always written, with desc
		// defaulting to false.
		if (order != null) {
			sb.append("<string name=\"order\">" + order + "</string>");
		}
		
		sb.append("<boolean name=\"desc\">" + desc + "</boolean>");
		
		sb.append("<int name=\"limit\">" + limit + "</int>");
		
		// The range is written as start:end, each bound in yyyyMMdd form. A missing start becomes
		// the text 1900:, and a missing end leaves the string ending in the colon. The filter
		// object is omitted entirely when both bounds are null.
		if (filterReceivedStartDate != null || filterReceivedEndDate != null) {
			String dateCondition = "";
			// The formatter is created per call, so concurrent payload builds share no formatter
			// state.
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
			if (filterReceivedStartDate != null) {
				dateCondition = df.format(filterReceivedStartDate);
				dateCondition += ":";
			} else {
				dateCondition = "1900:";
			}
			if (filterReceivedEndDate != null) {
				dateCondition += df.format(filterReceivedEndDate);
			}
			sb.append("<object name=\"filter\"><string name=\"receivedDate\">" 
					+dateCondition
					+"</string></object>");
		}
		sb.append("</object>");
		
		// Prints the payload to standard output on every call, before returning the same text.
		System.out.println(sb.toString());
		return sb.toString();
	}
}
