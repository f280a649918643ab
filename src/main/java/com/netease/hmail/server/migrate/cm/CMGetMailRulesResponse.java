/*
 * Turns the rule list in the result into CMDataRule objects, skipping null entries, after the
 * inherited code check.
 */
package com.netease.hmail.server.migrate.cm;

import com.netease.hmail.server.migrate.cm.data.CMDataRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMGetMailRulesResponse extends CMDefaultResponse {

    /**
     * Not cleared between reads, so rules from an earlier read on the same instance stay in the
     * list.
     */
    private List<CMDataRule> ruleList = new ArrayList<>();

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiResult(String resultCode, Object resultValue) throws Exception {
        super.readFromApiResult(resultCode, resultValue);

        List<Object> values = (List<Object>) resultValue;
        // A null or empty result is accepted here and leaves the list unchanged.
        if (values == null || values.isEmpty()) {
            return;
        }
        for (Object obj : values) {
            if (obj == null) {
                continue;
            }
            CMDataRule rule = new CMDataRule();
            rule.readFromApiMap((Map) obj);
            ruleList.add(rule);
        }
    }

    public List<CMDataRule> getRuleList() {
        return ruleList;
    }
}
