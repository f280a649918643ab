/*
 * Requests pab:getAllGroups as a GET with an empty payload; its parameters go only in the query
 * string.
 */
package com.netease.hmail.server.migrate.internal.http.request;

public class GetAllGroupsRequest extends AbstractHttpRequest {
	public String getFuncName() {
		return "pab:getAllGroups";
	}
	
	@Override
	public String getPayload() {
		return "";
	}

	public boolean isGet() {
		return true;
	}
}
