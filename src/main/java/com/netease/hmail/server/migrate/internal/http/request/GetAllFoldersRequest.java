/*
 * Requests mbox:getAllFolders with an XML object of three booleans: flash and stats default to
 * true, threads to false.
 */
package com.netease.hmail.server.migrate.internal.http.request;

public class GetAllFoldersRequest extends AbstractHttpRequest {
	private boolean flash = true;
	private boolean stats = true;
	private boolean threads = false;
	
	public void setFlash(boolean flash) {
		this.flash = flash;
	}

	public void setStats(boolean stats) {
		this.stats = stats;
	}

	public void setThreads(boolean threads) {
		this.threads = threads;
	}
	
	@Override
	public String getFuncName() {
		return "mbox:getAllFolders";
	}
	
	@Override
	public String getPayload() {
		StringBuilder sb = new StringBuilder();
		sb.append("<object>");
		// The field flash is sent under the name flush; the defaults give <object><boolean
		// name="flush">true</boolean><boolean name="stats">true</boolean><boolean
		// name="threads">false</boolean></object>.
		sb.append("<boolean name=\"flush\">" + flash + "</boolean>");
		sb.append("<boolean name=\"stats\">" + stats + "</boolean>");
		sb.append("<boolean name=\"threads\">" + threads + "</boolean>");
		sb.append("</object>");
		return sb.toString();
	}
}
