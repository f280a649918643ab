/*
 * Parses a createDir reply. The top-level code decides success, and only a 200 code makes it read
 * result.dir into NFDirectoryInfo. The no-argument constructor leaves code at "0" and dir null.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.netfs.data.NFDirectoryInfo;

public class NetFSCreateDirResponse extends NetFSDefaultResponse {
	private NFDirectoryInfo dir;

	public NetFSCreateDirResponse() {

	}

	public NetFSCreateDirResponse(String jsonStr) {
		JSONObject response = JSON.parseObject(jsonStr);
		// The whole parsed reply is also printed to standard output.
		System.out.println(response.toJSONString());

		code = response.getString("code");
		JSONObject result = response.getJSONObject("result");
		if (isResponseOk()) {
			dir = JSON.parseObject(result.getString("dir"), NFDirectoryInfo.class);
		}
	}

	public NFDirectoryInfo getDir() {
		return dir;
	}

	public void setDir(NFDirectoryInfo dir) {
		this.dir = dir;
	}

}
