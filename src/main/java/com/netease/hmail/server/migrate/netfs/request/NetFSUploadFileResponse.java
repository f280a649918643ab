/*
 * Holds the code of an upload reply, set either by the upload request from the HTTP status or
 * parsed from a JSON body.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class NetFSUploadFileResponse extends NetFSDefaultResponse {

	public NetFSUploadFileResponse(){
		
	}
	public NetFSUploadFileResponse(String jsonStr){
		JSONObject reponse = JSON.parseObject(jsonStr);
		this.code = reponse.getString("code");
	}

}
