/*
 * Turns a getAccountList JSON reply into a map from account name to domain. A failed code stores
 * msg and leaves the map empty, and an ok code without result throws.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GetAccountListResponse extends MoveCoremailDefaultResponse {

    /**
     * Every value is the result-level domain, and the per-entry domain field is not read. Names
     * repeated in the list collapse to one key.
     */
    private Map<String, String> accounts;

    public GetAccountListResponse(String jsonResp) throws Exception {
        accounts = new HashMap<String, String>();
        JSONObject response = JSON.parseObject(jsonResp);
        this.code = response.getString("code");
        if (this.isResponseOk()) {
            JSONObject result = response.getJSONObject("result");
            if (result == null) {
                throw new Exception("parse response failed");
            }
            String domain = result.getString("domain");
            JSONArray accountList = result.getJSONArray("accountlist");
            String accountName = null;
            // Example: result domain "test.com" with entries acc1 and acc2 gives {acc1=test.com,
            // acc2=test.com}.
            for (int i = 0, size = accountList.size(); i < size; i++) {
                accountName = accountList.getJSONObject(i).getString("account_name");
                accounts.put(accountName, domain);
            }
        } else {
            this.msg = response.getString("msg");
        }
    }

    /**
     * Parses a sample reply and prints each key, here acc1 and acc2, in HashMap order, which is
     * unspecified.
     */
    public static void main(String[] args) throws Exception {
        String response = "{\"code\":\"200\", msg:null, result:{domain:\"test.com\", domain_id:123, newdomain:\"test.com_migrate\", accountlist:[{account_name:\"acc1\", domain:\"test.com\"}, {account_name:\"acc2\", domain:\"test.com\"}], maillist:[{}, {}]}}";
        GetAccountListResponse resp = new GetAccountListResponse(response);
        for (String name : resp.getAccounts().keySet()) {
            System.out.println(name);
        }
    }

    public Map<String, String> getAccounts() {
        return accounts;
    }

    public void setAccounts(Map<String, String> accounts) {
        this.accounts = accounts;
    }
}
