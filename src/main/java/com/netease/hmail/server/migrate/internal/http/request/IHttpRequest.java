/*
 * Exposes what a sender needs: the payload, the sid, the query string and whether to use GET.
 */
package com.netease.hmail.server.migrate.internal.http.request;

public interface IHttpRequest {
	public String getPayload();
	public void addSid(String sid);
	public String getQueryString();
	public boolean isGet();
}
