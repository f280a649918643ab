package com.netease.hmail.server.migrate.cm;

import java.util.Arrays;
import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * The infos of the given messages, answered in the form of a message list
 * (CMListMessageResponse).
 */
public class CMGetMsgInfoRequest extends CMAbstractRequest {
    private String[] mids = new String[0];

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("ids", Arrays.asList(mids));
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "mbox:getMessageInfos";
    }

    public void setMids(String[] mids) {
        this.mids = mids;
    }
}
