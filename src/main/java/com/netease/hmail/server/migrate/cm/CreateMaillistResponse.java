/*
 * Parses the reply's code, and its msg only when isResponseOk reports the code as not OK.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CreateMaillistResponse extends MoveCoremailDefaultResponse {

	public CreateMaillistResponse(String jsonStr) {
		JSONObject response = JSON.parseObject(jsonStr);
		this.code = response.getString("code");
		if (!this.isResponseOk()) {
			this.msg = response.getString("msg");
		}
	}
}
