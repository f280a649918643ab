/*
 * Builds the pab:searchContacts call with an optional sort order and limit. Options that are unset
 * are left out of the parameter map.
 */
package com.netease.hmail.server.migrate.cm;

import com.tebie.cmapp.wmsvr.WmsvrFactory;

import java.util.List;
import java.util.Map;

public class CMGetAllContactsRequest implements ICoremailRequest {

    /**
     * When null, no order entry is sent and desc has no effect.
     */
    private String order = null;

    private boolean desc = false;

    /**
     * -1 means no limit. Any other value, including 0, is sent as the limit.
     */
    private int limit = -1;

    public void setOrder(String order) {
        this.order = order;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public String getFuncName() {
        return "pab:searchContacts";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object toApiParam() throws Exception {
        Map<String, Object> paramMap = WmsvrFactory.createParamsObj();
        if (order != null) {
            // order is sent as a one-element array. For example, setOrder("name") with
            // setDesc(true) gives order = [{field: name, desc: true}].
            List<Object> attr = WmsvrFactory.createParamsArray();
            Map<String, Object> obj = WmsvrFactory.createParamsObj();
            obj.put("field", order);
            obj.put("desc", desc);
            attr.add(obj);
            paramMap.put("order", attr);
        }
        if (limit != -1) {
            paramMap.put("limit", limit);
        }

        return paramMap;
    }
}
