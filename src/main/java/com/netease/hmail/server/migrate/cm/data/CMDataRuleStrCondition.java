/*
 * Rule condition comparing a field with a string operand; the parser uses it for any field without
 * its own subclass, and the from condition extends it. readFromApiMap sets operand, null when
 * absent, and two flags that keep their prior value when absent.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.Map;

public class CMDataRuleStrCondition extends CMDataRuleCondition {
    private String operand;
    private boolean ignoreCase;
    private boolean listOfValues;

    public CMDataRuleStrCondition(String field) {
        super(field);
    }

    @Override
    public void readFromApiMap(Map<String, Object> rootMap) {
        super.readFromApiMap(rootMap);
        if(rootMap == null)
            return;
        
        // A non-String operand, such as a list, throws ClassCastException here.
        operand = (String)rootMap.get("operand");
        Object obj = rootMap.get("ignoreCase");
        if(obj != null)
            ignoreCase = (Boolean)obj;
        
        obj = rootMap.get("listOfValues");
        if(obj != null)
            listOfValues = (Boolean)obj;
    }

    public String getOperand() {
        return operand;
    }

    public void setOperand(String operand) {
        this.operand = operand;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isListOfValues() {
        return listOfValues;
    }

    public void setListOfValues(boolean listOfValues) {
        this.listOfValues = listOfValues;
    }

}
