package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.netfs.data.NFUser;

public class NetFSActiveUserResponse extends NetFSDefaultResponse {
	private int type;
	private NFUser user;
	
	/**
	 * Only a code of "200" (case ignored) fills type and user; otherwise type stays 0 and user
	 * null.
	 */
	public NetFSActiveUserResponse(String jsonStr) {
		JSONObject response = JSON.parseObject(jsonStr);
		code = response.getString("code");
		if (code.equalsIgnoreCase("200")) {
			JSONObject result = response.getJSONObject("result");
			type = result.getIntValue("type");

			user = JSON.parseObject(result.getJSONObject("user").toJSONString(), NFUser.class);
		}
	}

	public int getType() {
		return type;
	}

	public NFUser getUser() {
		return user;
	}

}
