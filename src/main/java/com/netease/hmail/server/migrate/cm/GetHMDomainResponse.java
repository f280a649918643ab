/*
 * Parses a getHMDomain JSON reply into an existence flag. A non-ok code stores msg and leaves
 * isExist false, so false alone does not mean the domain is absent.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class GetHMDomainResponse extends MoveCoremailDefaultResponse {

    private boolean isExist = false;

    public GetHMDomainResponse(String jsonResp) {
        JSONObject response = JSON.parseObject(jsonResp);
        this.code = response.getString("code");
        JSONObject result = response.getJSONObject("result");
        if (isResponseOk()) {
            this.isExist = result.getBoolean("isExist");
        } else {
            this.msg = response.getString("msg");
        }
    }

    public boolean isExist() {
        return isExist;
    }
}
