/*
 * Parses the reply of the clean call. On an OK code it requires a result object and copies its
 * isSuccess flag; otherwise it keeps only msg.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CleanMovecoremailDataResponse extends MoveCoremailDefaultResponse {
	/**
	 * Set only for an OK reply; after a rejected reply it keeps its default of false.
	 */
	private boolean isSuccess;

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public CleanMovecoremailDataResponse(String jsonStr) throws Exception {
		JSONObject response = JSON.parseObject(jsonStr);
		this.code = response.getString("code");
		if (this.isResponseOk()) {
			JSONObject result = response.getJSONObject("result");
			// An OK code without a result object counts as a broken reply and throws, rather than
			// leaving isSuccess false.
			if (result == null) {
				throw new Exception("parse response failed");
			}
			this.isSuccess = result.getBoolean("isSuccess");
		} else {
			this.msg = response.getString("msg");
		}
	}

}
