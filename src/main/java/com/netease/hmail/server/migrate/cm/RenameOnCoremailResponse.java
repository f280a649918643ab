/*
 * Parses the renameOnCoremail reply. On a failure code it keeps "msg". On success it takes the new
 * domain name from "result.newdomain", leaving it null when "result" is absent.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class RenameOnCoremailResponse extends MoveCoremailDefaultResponse {
    
    private String cmDomainName = null;
    
    public String getCmDomainName() {
        return cmDomainName;
    }
    
    public void setCmDomainName(String cmDomainName) {
        this.cmDomainName = cmDomainName;
    }
    
    public RenameOnCoremailResponse(String resp) {
        JSONObject response = JSON.parseObject(resp);
        // Must run before isResponseOk, which reads this code.
        super.code = response.getString("code");
        
        if(!this.isResponseOk()){
            super.msg = response.getString("msg");
        }else{
            JSONObject result = response.getJSONObject("result");
            // A successful reply with no "result" still builds a response whose cmDomainName is
            // null.
            if (result != null) {
                this.cmDomainName = result.getString("newdomain");
            }            
        }
    }
}
