/*
 * Reads the junkfilter and rejectjunk settings from a result map as Integer values, after the
 * inherited code check.
 */
package com.netease.hmail.server.migrate.cm;

import java.util.Map;

public class CMGetATOptionResponse extends CMDefaultResponse {

    private Integer junkFilter;
    private Integer rejectJunk;

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);

        Map<String, Object> varMap = (Map<String, Object>) resultValue;
        // A missing key leaves the field's earlier value, which is null on a new instance. A
        // present value must be a String of digits, such as "1" becoming 1; otherwise the cast or
        // Integer.valueOf throws.
        if (varMap.containsKey("junkfilter")) {
            junkFilter = Integer.valueOf((String) varMap.get("junkfilter"));
        }
        if (varMap.containsKey("rejectjunk")) {
            rejectJunk = Integer.valueOf((String) varMap.get("rejectjunk"));
        }
    }

    public Integer getJunkFilter() {
        return junkFilter;
    }

    public void setJunkFilter(Integer junkFilter) {
        this.junkFilter = junkFilter;
    }

    public Integer getRejectJunk() {
        return rejectJunk;
    }

    public void setRejectJunk(Integer rejectJunk) {
        this.rejectJunk = rejectJunk;
    }
}
