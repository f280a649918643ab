/*
 * Holds query pairs that callers add; getQueryString puts the subclass's func name under "func"
 * and joins all pairs as key=value&. Subclasses give the payload and may switch to GET.
 */
package com.netease.hmail.server.migrate.internal.http.request;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractHttpRequest implements IHttpRequest {
	Map<String,String> queryString = new HashMap<String,String>();
	
	abstract public String getFuncName();
	public boolean isGet() {
		return false;
	}
	
	public void addSid(String sid) {
		queryString.put("sid", sid);
	}
	public void addQueryString(String key, String value) {
		queryString.put(key, value);
	}
	
	public String getQueryString() {
		queryString.put("func", this.getFuncName());
		StringBuilder sb = new StringBuilder();
		for (String key : queryString.keySet()) {
			// Pairs come out in HashMap order, and the text always ends in '&'.
			sb.append(key + '=' + queryString.get(key) + '&');
		}
		return sb.toString();
	}
	
	abstract public String getPayload();
}
