package com.netease.hmail.server.migrate.internal.http.request;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Implementations fill their own fields from a completed HttpMethod.
 */
public interface IHttpResponse {
	// how to parse result in postMethod to self variables
	public void parseRawResult(HttpMethod postMethod) throws Exception;
}
