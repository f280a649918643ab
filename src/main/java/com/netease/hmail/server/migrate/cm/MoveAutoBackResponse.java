/*
 * Parses the moveAutoBack JSON reply. It copies both "code" and "msg" regardless of outcome, so
 * msg may be set on success too. Malformed JSON throws.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MoveAutoBackResponse extends MoveCoremailDefaultResponse {

    public MoveAutoBackResponse(String resp) throws Exception {

        JSONObject response = JSON.parseObject(resp);
        super.code = response.getString("code");
        super.msg = response.getString("msg");
    }

}
