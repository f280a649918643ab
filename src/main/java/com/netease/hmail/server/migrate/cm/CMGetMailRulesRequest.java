/*
 * Builds the user:getMailRules call. It sends no parameters unless enableAutoReply was called,
 * which adds category = autoreply.
 */
package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.Map;

public class CMGetMailRulesRequest extends CMAbstractRequest {

    /**
     * Can only be switched on; no method in this class turns it back off.
     */
    private boolean isAutoReply = false;

    @Override
    public Object toApiParam() {
        if (isAutoReply) {
            Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
            paramMap.put("category", "autoreply");
            return paramMap;
        }
        return null;
    }

    @Override
    public String getFuncName() {
        return "user:getMailRules";
    }

    public void enableAutoReply() {
        this.isAutoReply = true;
    }
}
