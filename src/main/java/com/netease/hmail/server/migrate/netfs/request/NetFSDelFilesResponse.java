/*
 * Parses a delFiles reply into a map from each file id to that file's own status code. The map is
 * filled only when the top-level code is 200. The main method runs the parser on a sample reply
 * and prints each entry.
 */
package com.netease.hmail.server.migrate.netfs.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NetFSDelFilesResponse extends NetFSDefaultResponse {
	private Map<Long, String> filesResp = new HashMap<Long, String>();
	
	public NetFSDelFilesResponse(String jsonStr) {
		 JSONObject response = JSON.parseObject(jsonStr);
		 code = response.getString("code");
		 if(isResponseOk()) {
			 JSONArray results = response.getJSONArray("results");
			 for (int i=0;i<results.size();i++) {
				 JSONObject result = (JSONObject) results.get(i);
				 // This local variable shadows the inherited field, so the top-level code read
				 // above is unchanged. In the sample, a numeric 200 is read as "200". A duplicate
				 // id keeps the last code, and HashMap order need not follow the order of the
				 // reply.
				 String code = result.getString("code");
				 Long fid = result.getJSONObject("result").getLong("id");
				 filesResp.put(fid, code);
			 }
		 }
	}

	public Map<Long, String> getFilesResp() {
		return filesResp;
	}
	
	public static void main(String[] args) {
		String testbuf = "{\"code\":200,\"results\":[{\"code\":200,\"result\":{\"id\":439689}},{\"code\":200,\"result\":{\"id\":440279}}]}";
		NetFSDelFilesResponse resp = new NetFSDelFilesResponse(testbuf);
		for (Map.Entry<Long, String> entry : resp.getFilesResp().entrySet()) {
			System.out.println("id=" + entry.getKey() + ", code="+entry.getValue());
		}
	}
	
	
}
