/*
 * Rule condition on the accounts field whose operand is a list of strings, read from the operand
 * key after the base class has read operator and disabled.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.List;
import java.util.Map;

public class CMDataRuleAccountCondition extends CMDataRuleCondition {
    private List<String> operand;
    
    public CMDataRuleAccountCondition() {
        super("accounts");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readFromApiMap(Map<String, Object> rootMap) {
        super.readFromApiMap(rootMap);
        if(rootMap == null)
            return;
        // The cast is unchecked: the list is stored as given, and its elements are not checked to
        // be Strings until they are read.
        operand = (List<String>)rootMap.get("operand");
    }

    public List<String> getOperand() {
        return operand;
    }

    public void setOperand(List<String> operand) {
        this.operand = operand;
    }
}
