/*
 * Parses an updateFile reply into its code and, when the reply is ok and carries a result, the
 * result.file object bound to FileInfo.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.server.migrate.netfs.data.FileInfo;

public class NetFSUpdateFileResponse extends NetFSDefaultResponse {

	private FileInfo file;
	
	public NetFSUpdateFileResponse(String jsonStr) {
		JSONObject response = JSON.parseObject(jsonStr);
		this.code = response.getString("code");
		
		if (isResponseOk()) {
			JSONObject result = response.getJSONObject("result");
			// Without a result object, file stays null, just as it does for any code that
			// isResponseOk rejects.
			if(result != null){
				JSONObject fileInfo = result.getJSONObject("file");
				file = JSON.parseObject(fileInfo.toJSONString(), FileInfo.class);
			}
		}
	}
	
	public FileInfo getFile(){
		return file;
	}
}
