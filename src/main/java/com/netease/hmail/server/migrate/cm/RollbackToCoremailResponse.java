/*
 * Parses the rollbackToCoremail reply. It sets code first, because isResponseOk reads it, and
 * reads "msg" only when that check fails. Invalid JSON throws.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class RollbackToCoremailResponse extends MoveCoremailDefaultResponse {

    public RollbackToCoremailResponse(String jsonStr) {
        JSONObject response = JSON.parseObject(jsonStr);
        super.code = response.getString("code");

        if (!this.isResponseOk()) {
            super.msg = response.getString("msg");
        }
    }
}
