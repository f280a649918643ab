/*
 * Parses a genSID reply, taking result.session.SID as the session id only when the top-level code
 * is 200. Otherwise getSid returns null.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class NetFSGenSIDResponse extends NetFSDefaultResponse {
	private String sid = null;
	
	public NetFSGenSIDResponse(String jsonStr){
		//基本格式
		//{code: "200",result:{session:{SID=xxx}}}
		 JSONObject response = JSON.parseObject(jsonStr);
		 code = response.getString("code");
		 if(isResponseOk()) {
			 JSONObject resp = response.getJSONObject("result");
			 JSONObject session = resp.getJSONObject("session");
			 sid = session.getString("SID");
		 }
	}

	public String getSid() {
		return sid;
	}
	
}
