package com.netease.hmail.server.migrate.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of a user:getAttrs call: attribute name to value (a String, a Number or null),
 * as the server returned them.
 */
public class CMGetUserAttrsResponse extends CMDefaultResponse {
    private Map<String, Object> rawAttrMap = new HashMap<String, Object>();

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        rawAttrMap = new HashMap<String, Object>();
        super.readFromApiResult(resultCode, resultValue);
        if (resultValue != null) {
            rawAttrMap.putAll((Map<String, Object>) resultValue);
        }
    }

    public Map<String, Object> getRawAttrMap() {
        return rawAttrMap;
    }
}
