/*
 * Parses a getDomain JSON reply. On an ok code it reads domain_id and org_id from result as Longs
 * and orgid as a string. Otherwise it keeps msg and leaves all three null.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class GetDomainResponse extends MoveCoremailDefaultResponse {

    private Long domainID = null;

    /**
     * The numeric org_id and the textual orgid are separate fields of the result, each read as
     * given.
     */
    private Long org_id = null;

    private String orgid = null;

    public static final String DOMAIN_EXPIRE = "DOMAIN.EXPED";

    public static final String DOMAIN_INVALID = "DOMAIN.INVALID";

    public GetDomainResponse(String jsonResp) {
        JSONObject response = JSON.parseObject(jsonResp);
        this.code = response.getString("code");
        // Read before the code check, so a failed reply without result still parses.
        JSONObject result = response.getJSONObject("result");
        if (isResponseOk()) {
            domainID = result.getLong("domain_id");
            org_id = result.getLong("org_id");
            orgid = result.getString("orgid");
        } else {
            this.msg = response.getString("msg");
        }
    }

    public Long getDomainID() {
        return domainID;
    }

    public void setDomainID(Long domainID) {
        this.domainID = domainID;
    }

    public Long getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Long org_id) {
        this.org_id = org_id;
    }

    public String getOrgid() {
        return orgid;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }
}
