/*
 * Reads a getDeleteMailLogs JSON reply into three maps keyed by mail id: client ip, precode and
 * delete time. A non-ok code throws with the code in the message, so any constructed object holds
 * an ok reply.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GetDeleteMailLogsResponse extends RdMailQueryDefaultResponse {

    /* @formatter:off
     * {
    "code": "200",
    "msg": null,
    "result": {
        "total": 1,
        "limit": 10,
        "list": [
            {
                "mid": "6384b98415e1fc6e9e3164b5ec55f24596",
                "ip": "203.0.113.44",
                "precode": "IP:203.0.113.44-P:1-M:0007-Y:2009-T:1",
                "delete_time": "2017-01-12T07:08:18.924Z"
            }
        ],
        "skip": 0
    }
}    @formatter:on */

    private Map<String, String> deletedMails = new HashMap<String, String>();

    /**
     * Maps mid to its precode string and is filled in step with the ip map.
     */
    private Map<String, String> precodes = new HashMap<String, String>();

    /**
     * Maps mid to the delete_time string exactly as given; the value is not parsed into a date.
     */
    private Map<String, String> deleteTimeMap = new HashMap<String, String>();

    public GetDeleteMailLogsResponse(String jsonResp) throws Exception {
        JSONObject response = JSON.parseObject(jsonResp);
        this.code = response.getString("code");
        if (this.isResponseOk()) {
            JSONObject result = response.getJSONObject("result");
            int total = result.getIntValue("total");
            String mid = null;
            String userIP = null;
            String precode = null;
            String deleteTime = null;
            // total only gates the read, and the loop follows the list's own size; limit and skip
            // are not used. With total 0 all three maps stay empty, never null.
            if (total > 0) {
                JSONArray deletedList = result.getJSONArray("list");
                for (int i = 0, size = deletedList.size(); i < size; i++) {
                    JSONObject mailInfo = deletedList.getJSONObject(i);
                    mid = mailInfo.getString("mid");
                    userIP = mailInfo.getString("ip");
                    deletedMails.put(mid, userIP);
                    precode = mailInfo.getString("precode");
                    precodes.put(mid, precode);
                    deleteTime = mailInfo.getString("delete_time");
                    // A mid listed twice keeps the values of its last entry in all three maps.
                    deleteTimeMap.put(mid, deleteTime);
                }
            }
        } else { // 出错
            throw new Exception("get delete maillogs failed, code=" + this.code);
        }
    }

    public Map<String, String> getDeletedMails() {
        return deletedMails;
    }

    public Map<String, String> getPrecodes() {
        return precodes;
    }

    public Map<String, String> getDeleteTimeMap() {
        return deleteTimeMap;
    }
}
