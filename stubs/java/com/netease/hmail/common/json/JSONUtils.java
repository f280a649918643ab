/*
 * Stand-in for the target mail server's JSON library (it cannot be had here), handing on to fastjson.
 */
package com.netease.hmail.common.json;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static void appendMapToJSON(Map<String, Object> map, StringBuilder sb) {
        sb.append(JSON.toJSONString(map));
    }
}
