/*
 * Parses a deleteHMDomain JSON reply: it always reads code, then reads result.isSuccess when the
 * code is ok, or msg otherwise.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DeleteHMDomainResponse extends MoveCoremailDefaultResponse {

    private boolean isSuccess;

    public DeleteHMDomainResponse(String jsonStr) throws Exception {
        JSONObject response = JSON.parseObject(jsonStr);
        this.code = response.getString("code");
        if (isResponseOk()) {
            JSONObject result = response.getJSONObject("result");
            // An ok code with no result object counts as malformed and fails construction.
            if (result == null) {
                throw new Exception("parse response failed");
            }
            this.isSuccess = result.getBoolean("isSuccess");
        } else {
            // On a non-ok code isSuccess keeps its default false.
            this.msg = response.getString("msg");
        }
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}
