/*
 * Response base whose code starts as "400", so isResponseOk stays false until a subclass stores
 * "200". The comparison trims, so " 200 " also counts as OK.
 */
package com.netease.hmail.server.migrate.cm;

public class RdMailQueryDefaultResponse implements IMoveCoremailResponse {

	protected String code = "400";

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public boolean isResponseOk() {

		if (code.trim().equals("200")) {
			return true;
		}

		return false;
	}
}
