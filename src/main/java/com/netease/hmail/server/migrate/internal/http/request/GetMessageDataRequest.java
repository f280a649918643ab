/*
 * Requests mbox:getMessageData by GET. setMid and setMode put the message id and mode into the
 * query string, and the payload is empty.
 */
package com.netease.hmail.server.migrate.internal.http.request;

public class GetMessageDataRequest extends AbstractHttpRequest {

	@Override
	public String getFuncName() {
		return "mbox:getMessageData";
	}

	@Override
	public boolean isGet() {
		return true;
	}

	@Override
	public String getPayload() {
		return "";
	}

	public void setMode(String mode) {
		this.addQueryString("mode", mode);
	}
	
	public void setMid(String mid) {
		this.addQueryString("mid", mid);
	}
}
