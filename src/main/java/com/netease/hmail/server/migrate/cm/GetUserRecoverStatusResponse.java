/*
 * Reads result.bindInfo.recoverStatus from a getBindInfo JSON reply. An ok code without result
 * throws. A missing bindInfo yields false, as does a non-ok code, for which msg is not stored.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class GetUserRecoverStatusResponse extends MoveCoremailDefaultResponse {

    private boolean recoverStatus = false;

    public boolean isRecoverStatus() {
        return recoverStatus;
    }

    public void setRecoverStatus(boolean recoverStatus) {
        this.recoverStatus = recoverStatus;
    }

    public GetUserRecoverStatusResponse(String jsonResp) throws Exception {
        JSONObject response = JSON.parseObject(jsonResp);
        this.code = response.getString("code");
        if (isResponseOk()) {
            JSONObject result = response.getJSONObject("result");
            if (result == null) {
                throw new Exception("parse result failed");
            }
            JSONObject bindInfo = result.getJSONObject("bindInfo");
            if (bindInfo == null) {
                this.recoverStatus = false;
            } else {
                // getBooleanValue gives false for a missing recoverStatus field instead of
                // failing.
                this.recoverStatus = bindInfo.getBooleanValue("recoverStatus");
            }
        }
    }
}
