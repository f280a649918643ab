package com.netease.hmail.server.migrate.cm;

import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * The account's scheduled (timed-send) messages, each with its id and scheduledDate.
 */
public class CMSearchScheduledMsgRequest extends CMAbstractRequest {
    private int limit = -1;
    private int windowSize = 0;

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        if (limit != -1) {
            paramMap.put("limit", limit);
        }
        if (windowSize != 0) {
            paramMap.put("windowSize", windowSize);
        }
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "mbox:searchScheduledMessages";
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }
}
