/*
 * Wraps a getDir reply: the code and the top-level dir object, bound to NFDirectoryInfo.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.netfs.data.NFDirectoryInfo;

public class NetFSGetDirResponse extends NetFSDefaultResponse {

	private NFDirectoryInfo dir;
	
	public NetFSGetDirResponse(){
		
	}
	
	public NetFSGetDirResponse(String jsonStr){
		JSONObject reponse = JSON.parseObject(jsonStr);
		this.code = reponse.getString("code");
		// dir is read from the top level, not from under result, and it is read whatever the code
		// says.
		this.dir = JSON.parseObject(reponse.getString("dir"), NFDirectoryInfo.class);
		
	}

	public NFDirectoryInfo getDir() {
		return dir;
	}

	public void setDir(NFDirectoryInfo dir) {
		this.dir = dir;
	}
	

}
