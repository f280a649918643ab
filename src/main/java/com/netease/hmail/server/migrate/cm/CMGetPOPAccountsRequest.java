package com.netease.hmail.server.migrate.cm;

import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * The POP/IMAP accounts the source account collects mail from, with their states when stats is set.
 */
public class CMGetPOPAccountsRequest extends CMAbstractRequest {
    private boolean stats = false;

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("stats", stats);
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "pop:getAccounts";
    }

    public void setStats(boolean stats) {
        this.stats = stats;
    }
}
