package com.netease.hmail.server.migrate.cm;

import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * The signatures of the account; with filterHtml the server gives HTML signatures as plain text.
 */
public class CMGetUserSignaturesRequest extends CMAbstractRequest {
    private boolean filterHtml = true;

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("filterHtml", filterHtml);
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "user:getSignatures";
    }

    public void setFilterHtml(boolean filterHtml) {
        this.filterHtml = filterHtml;
    }
}
