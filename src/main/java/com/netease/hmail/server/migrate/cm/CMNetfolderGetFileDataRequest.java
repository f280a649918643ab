package com.netease.hmail.server.migrate.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of a net-disk file. Its parameters travel as request parameters, and the data comes
 * back in the servlet response.
 */
public class CMNetfolderGetFileDataRequest extends CMAbstractRequest {
    private String mid;
    private String mode;

    @Override
    public Object toApiParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mid", mid);
        if (mode != null) {
            params.put("mode", mode);
        }
        return params;
    }

    @Override
    public String getFuncName() {
        return "nf:getFileData";
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
