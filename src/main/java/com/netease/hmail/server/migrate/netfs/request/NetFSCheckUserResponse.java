/*
 * Parses a checkUser reply, reading code and type from the nested result object rather than from
 * the top level. Only type 2 fills the user fields. With returnInfo 0 it keeps just the id and the
 * account; any other value maps the whole user object into NFUser.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.netfs.data.NFUser;

public class NetFSCheckUserResponse extends NetFSDefaultResponse {
	private int type;
	private NFUser user;
	private long id;
	private String account;

	public NetFSCheckUserResponse(String jsonStr, int returnInfo) {
		JSONObject response = JSON.parseObject(jsonStr);
		JSONObject result = response.getJSONObject("result");
		code = result.getString("code");
		type = result.getIntValue("type");

		// For any other type, id stays 0 and both account and user stay null.
		if (type == 2) { // exists
			JSONObject user = result.getJSONObject("user");
			if (returnInfo == 0) {
				id = user.getLong("id");
				account = user.getString("account");
			} else {
				this.user = JSON.parseObject(user.toJSONString(), NFUser.class);
			}
		}
	}

	public int getType() {
		return type;
	}

	public NFUser getUser() {
		return user;
	}

	public long getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

}
