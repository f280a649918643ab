/*
 * Parses the JSON reply and keeps its code; msg is read only when isResponseOk reports failure, so
 * it stays unset on success.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ChangeMailSystemToHmailResponse extends MoveCoremailDefaultResponse {

	public ChangeMailSystemToHmailResponse(String jsonStr) {
		JSONObject response = JSON.parseObject(jsonStr);
		this.code = response.getString("code");
		if (!this.isResponseOk()) {
			this.msg = response.getString("msg");
		}
	}
}
