/*
 * Base class for the NetFS requests. It holds the server URL, the operation name, the session
 * values and an HttpClient, and builds the URL prefix that each subclass extends with its own
 * query parameters. Subclasses set op in their constructor and override getFuncName, toReqURL and
 * execute; the base versions return null.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.netease.hmail.server.migrate.SysConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;

public class NetFSDefaultRequest implements INetFSRequest {
	/**
	 * Read from SysConfig when each instance is created, with a built-in fallback. Configuration
	 * must therefore be loaded before any request is constructed.
	 */
	private String url = SysConfig.getSetting("netdisk-server-url", "http://203.0.113.10/fs/server");
	protected String op;
	private String sid;
	/**
	 * Each request object gets its own client, so the timeout and expect-continue settings a
	 * subclass applies stay on this instance.
	 */
	protected HttpClient client = new HttpClient();
	protected String cookie;
	public static final String product = "cloudstorage.mail.qiye";

	@Override
	public String getFuncName() {
		return null;
		// 做成空的，用多态实现
	}

	@Override
	public String toReqURL() {
		return null;
	}

	public String getUrl() {
		StringBuilder sb = new StringBuilder();
		// op is appended without encoding. For example, op "checkUser" gives "<url>?op=checkUser",
		// which toReqURL then extends with "&name=value" pairs.
		sb.append(url).append("?op=").append(op);
		return sb.toString();
	}

	/**
	 * A query value, URL-encoded as UTF-8. A null value is sent as "null".
	 */
	protected static String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	protected void setUrl(String url) {
		this.url = url;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public INetFSResponse execute() throws Exception {
		// 做成空的，用多态实现
		return null;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

}
