package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ChangeMailSystemToCoremailResponse extends MoveCoremailDefaultResponse{
	
	public ChangeMailSystemToCoremailResponse(String jsonStr){
		JSONObject response = JSON.parseObject(jsonStr);
		code = response.getString("code");
		if(!isResponseOk()){
			msg = response.getString("msg");
		}
	}

}
