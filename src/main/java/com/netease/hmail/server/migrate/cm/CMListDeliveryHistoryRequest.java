package com.netease.hmail.server.migrate.cm;

import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * A page of the account's delivery history (the sent mails and what became of them), newest
 * first.
 */
public class CMListDeliveryHistoryRequest extends CMAbstractRequest {
    private int start = 0;
    private int limit = -1;

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("start", start);
        if (limit != -1) {
            paramMap.put("limit", limit);
        }
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "mbox:listDeliveryHistory";
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
