/*
 * Keeps the result value as a list of raw maps, with no parsing, after the inherited code check.
 */
package com.netease.hmail.server.migrate.cm;

import java.util.List;
import java.util.Map;

public class CMGetContactSchemaResponse extends CMDefaultResponse {

    private List<Map> schemas;

    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);
        // The cast checks only that the value is a List. A wrong element type fails later, when an
        // element is used as a Map.
        schemas = (List<Map>) resultValue;
    }

    public List<Map> getSchemas() {
        return schemas;
    }
}
