/*
 * Rule condition with a numeric operand, which the parser creates for the size field; operand
 * keeps whatever Number type the map supplied, so readers convert it themselves.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.Map;

public class CMDataRuleNumCondition extends CMDataRuleCondition {
    private Number operand;

    public CMDataRuleNumCondition(String field) {
        super(field);
    }

    @Override
    public void readFromApiMap(Map<String, Object> rootMap) {
        super.readFromApiMap(rootMap);
        if(rootMap == null)
            return;
        
        operand = (Number)rootMap.get("operand");
    }

    public Number getOperand() {
        return operand;
    }

    public void setOperand(Number operand) {
        this.operand = operand;
    }
}
