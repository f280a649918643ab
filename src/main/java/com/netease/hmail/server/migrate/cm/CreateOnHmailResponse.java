/*
 * Parses the createOnHmail reply. On an OK code it needs a result object, whose newdomain and
 * domain_id become hmailDomain and domainID. A missing result throws. A non-OK code keeps only
 * msg. main parses a fixed sample string and prints the new domain.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class CreateOnHmailResponse extends MoveCoremailDefaultResponse {
	/**
	 * Stays null unless the code is OK and result carries newdomain.
	 */
	public String hmailDomain = null;
	// domain_id returned by hmail
	private Long domainID = null;

	public Long getDomainID() {
		return domainID;
	}

	public void setDomainID(Long domainID) {
		this.domainID = domainID;
	}

	public String getHmailDomain() {
		return hmailDomain;
	}

	public void setHmailDomain(String hmailDomain) {
		this.hmailDomain = hmailDomain;
	}

	public CreateOnHmailResponse(String jsonStr) throws Exception {
		JSONObject response = JSON.parseObject(jsonStr);
		this.code = response.getString("code");
		if (this.isResponseOk()) {
			JSONObject result = response.getJSONObject("result");
			if (result == null) {
				throw new Exception("parse response failed");
			}
			// With the sample in main, result gives test.com_migrate and 123. The accountlist and
			// maillist arrays are never read.
			this.hmailDomain = result.getString("newdomain");
			this.domainID = result.getLong("domain_id");
		} else {
			this.msg = response.getString("msg");
		}
	}

    public static void main(String[] args) throws Exception {
    	// The sample's code is the string 200, so the printout depends on isResponseOk accepting
    	// that value.
    	String response = "{\"code\":\"200\", msg:null, result:{domain:\"test.com\", domain_id:123, newdomain:\"test.com_migrate\", accountlist:[{account_name:\"acc1\", domain:\"test.com\"}, {account_name:\"acc2\", domain:\"test.com\"}], maillist:[{}, {}]}}";
    	CreateOnHmailResponse resp = new CreateOnHmailResponse(response);
    	System.out.println(resp.getHmailDomain());
    }
}
