package com.netease.hmail.server.migrate.cm;

import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * The compose information of a draft (its recipients and compose options, such as showOneRcpt).
 */
public class CMSimpleRestoreDraftRequest extends CMAbstractRequest {
    private String id;

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("id", id);
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "mbox:restoreDraft";
    }

    public void setId(String id) {
        this.id = id;
    }
}
