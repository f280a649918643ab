/*
 * Parses a getDirStructure reply, keeping the trimmed code and, only when that code is exactly
 * 200, the result.dir object bound to DirectoryStructure.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.netfs.data.DirectoryStructure;

public class NetFSGetDirStructureResponse extends NetFSDefaultResponse {

	DirectoryStructure ds;
	
	public NetFSGetDirStructureResponse(String jsonStr){
		JSONObject response = JSON.parseObject(jsonStr);
		this.code = response.getString("code").trim();
		JSONObject result = response.getJSONObject("result");
		// Any other code leaves ds null, so callers must check the code before using getDs.
		if(code.equals("200")){
			this.ds = JSON.parseObject(result.getString("dir"), DirectoryStructure.class);
		}
	}

	public DirectoryStructure getDs() {
		return ds;
	}

	public void setDs(DirectoryStructure ds) {
		this.ds = ds;
	}

	
}
