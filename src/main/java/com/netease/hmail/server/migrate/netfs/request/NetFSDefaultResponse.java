/*
 * Holds the status code shared by all replies and maps it to success: a trimmed "200" means full
 * success and "201" means partial success.
 */
package com.netease.hmail.server.migrate.netfs.request;

public class NetFSDefaultResponse implements INetFSResponse {
	/**
	 * Starts at "0", so a response whose parser never sets code is neither ok nor partial.
	 */
	protected String code = "0";

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public boolean isResponseOk() {
		if (code.trim().equals("200")) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isPartialOk() {
		if (code.trim().equals("201")) {
			return true;
		}
		return false;
	}

}
