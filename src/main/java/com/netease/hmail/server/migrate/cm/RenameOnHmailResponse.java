/*
 * Parses the renameOnHmail reply. It stores "msg" on a failure code, and on success stores
 * "result.domain" as hmDomainName. A missing "result" leaves the name null, and malformed JSON
 * throws.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class RenameOnHmailResponse extends MoveCoremailDefaultResponse {
    
    private String hmDomainName = null;
    
    public String getHmDomainName() {
        return hmDomainName;
    }
    
    public void setHmDomainName(String hmDomainName) {
        this.hmDomainName = hmDomainName;
    }
    
    public RenameOnHmailResponse(String jsonStr) {
        JSONObject response = JSON.parseObject(jsonStr);
        // Set first because the isResponseOk call just below depends on it.
        super.code = response.getString("code");
        
        if(!this.isResponseOk()){
            super.msg = response.getString("msg");
        }else{
            JSONObject result = response.getJSONObject("result");
            // Guards a success reply that omits "result"; hmDomainName then stays null.
            if (result != null) {
                this.hmDomainName = result.getString("domain");
            }
        }
    }
}
