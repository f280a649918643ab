/*
 * Requests pab:searchContacts as a GET with an empty payload, so the call is carried entirely by
 * the query string.
 */
package com.netease.hmail.server.migrate.internal.http.request;

public class GetAllContactsRequest extends AbstractHttpRequest {
	
	@Override
	public String getFuncName() {
		return "pab:searchContacts";
	}
	
	@Override
	public String getPayload() {
		return "";
	}

	@Override
	public boolean isGet() {
		return true;
	}
}
