package com.netease.hmail.server.migrate.cm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

/**
 * The values of the named user attributes, in the order they were added.
 */
public class CMGetUserAttrsRequest extends CMAbstractRequest {
    private final List<Object> attrIds = new ArrayList<Object>();

    public void addAttr(String attr) {
        attrIds.add(attr);
    }

    @Override
    public Object toApiParam() {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        paramMap.put("attrIds", attrIds);
        return paramMap;
    }

    @Override
    public String getFuncName() {
        return "user:getAttrs";
    }
}
