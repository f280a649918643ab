/*
 * Parses the JSON reply with fastjson. It sets code first, because the inherited isResponseOk
 * check depends on it, and reads "msg" only when that check fails. Malformed JSON throws from the
 * constructor.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MoveAccountEndResponse extends MoveCoremailDefaultResponse {

    public MoveAccountEndResponse(String resp) {
        
        JSONObject response = JSON.parseObject(resp);
        super.code = response.getString("code");

        if(!this.isResponseOk()){
            super.msg = response.getString("msg");
        }
    }
}
