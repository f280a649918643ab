package com.netease.hmail.server.migrate.internal.http.request;

import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

public class LoginResponse extends AbstractHttpResponse {
	private String cookie = null;
	private String sid = null;
	
	@Override
	public void parse(Map<String, Object> result) {
		// Expects "var" to be a map with a non-null "sid", otherwise this throws.
		this.sid = ((Map)(result.get("var"))).get("sid").toString();
	}

	@Override
	protected void parseHeaders(HttpMethod httpMethod) {
		// Keeps the cookie (the name=value pair of the Set-Cookie value, without its attributes)
		// for later requests, and leaves the cookie null when the header is absent.
		Header setCookie = httpMethod.getResponseHeader("Set-Cookie");
		if (setCookie != null) {
			this.cookie = setCookie.getValue().split(";")[0].trim();
		}
	}
	
	public String getCookie() {
		return this.cookie;
	}
	
	public String getSid() {
		return this.sid;
	}

	@Override
	public boolean isSuccess() {
		return SUCCESS_RESULT.equals(retCode);
	}
	
	/**
	 * Requires both a cookie and a sid, since an S_OK code alone does not make the login usable.
	 */
	public boolean loginSuccess() {
		return (cookie != null && sid != null);
	}
}
