/*
 * Groups undeleted-mail log entries by account. Only entries whose sys is "cm", ignoring case, are
 * kept, and their mids gather in a set per account_name. A non-ok code throws with the code in the
 * message.
 */
package com.netease.hmail.server.migrate.cm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetUnDeleteMailLogsResponse extends RdMailQueryDefaultResponse {

    /* @formatter:off
     * {
    "code": "200",
    "msg": null,
    "result": {
        "total": 1,
        "limit": 10,
        "list": [
            {
                "account_name": "user01",
                "domain": "customer.example",
                "mid": "s2dP1-1ODUd4Veiw51-",
                "sys": "hm",
                "bulk": "slot"
            }
        ],
        "skip": 0
    }
}
     * @formatter:on
     */

    private Map<String, Set<String>> unDeletedMails = null;

    /**
     * Returns null when total is 0 or below, and otherwise a map, which may be empty.
     */
    public Map<String, Set<String>> getUnDeletedMails() {
        return unDeletedMails;
    }

    public GetUnDeleteMailLogsResponse(String jsonResp) throws Exception {
        JSONObject response = JSON.parseObject(jsonResp);
        this.code = response.getString("code");
        if (this.isResponseOk()) {
            JSONObject result = response.getJSONObject("result");
            int total = result.getIntValue("total");
            String accountName = null;
            String mid = null;
            // Example: the sample reply above has total 1, but its one entry has sys "hm", so the
            // result is an empty map, not null.
            if (total > 0) {
                unDeletedMails = new HashMap<String, Set<String>>();
                Set<String> mailIds = null;
                JSONArray unDeletedList = result.getJSONArray("list");
                for (int i = 0, size = unDeletedList.size(); i < size; i++) {
                    JSONObject mailInfo = unDeletedList.getJSONObject(i);
                    if ("cm".equalsIgnoreCase(mailInfo.getString("sys"))) {
                        accountName = mailInfo.getString("account_name");
                        mid = mailInfo.getString("mid");
                        if (unDeletedMails.containsKey(accountName)) {
                            mailIds = unDeletedMails.get(accountName);
                        } else {
                            mailIds = new HashSet<String>();
                        }
                        // The same mid twice for one account is kept once. The put is needed for a
                        // newly created set and changes nothing for an existing one.
                        mailIds.add(mid);
                        unDeletedMails.put(accountName, mailIds);
                    }
                }
            }
        } else {
            throw new Exception("get delete maillogs failed, code=" + this.code);
        }
    }
}
