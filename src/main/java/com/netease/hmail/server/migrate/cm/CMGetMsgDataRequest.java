package com.netease.hmail.server.migrate.cm;

import java.util.HashMap;
import java.util.Map;

/**
 * The raw data of a message (of one part when partId is set). Its parameters travel as request
 * parameters, and the data comes back in the servlet response.
 */
public class CMGetMsgDataRequest extends CMAbstractRequest {
    private String mailId;
    private String partId;

    @Override
    public Object toApiParam() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mid", mailId);
        if (partId != null) {
            params.put("part", partId);
        }
        return params;
    }

    @Override
    public String getFuncName() {
        return "mbox:getMessageData";
    }

    public void setMailId(String mailId) {
        this.mailId = mailId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }
}
