/*
 * Reads code from the JSON reply, and msg only when isResponseOk says the code is not OK.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CheckChangeMailSystemResponse extends MoveCoremailDefaultResponse {

	public CheckChangeMailSystemResponse(String resp) {
		JSONObject response = JSON.parseObject(resp);
		this.code = response.getString("code");
		if (!this.isResponseOk()) {
			this.msg = response.getString("msg");
		}
	}
}
