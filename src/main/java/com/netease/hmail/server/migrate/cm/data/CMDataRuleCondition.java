/*
 * Base type for one condition of a filter rule, parsed from an API map. parseApiMap chooses a
 * subclass by the map's field value and then calls that subclass's readFromApiMap, which first
 * runs this class's version to set operator and disabled before reading its own operand keys. The
 * constants are the operator strings a condition may carry.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.Map;

public abstract class CMDataRuleCondition {
    public static final String OPERATOR_CONTAINS = "contains";
    public static final String OPERATOR_EXCLUDES = "excludes";
    public static final String OPERATOR_STARTS = "startsWith";
    public static final String OPERATOR_ENDS = "endsWith";
    public static final String OPERATOR_EQUAL = "="; 
    public static final String OPERATOR_NOTEQUAL = "!=";
    public static final String OPERATOR_GREATER = ">";
    public static final String OPERATOR_GE = ">=";
    public static final String OPERATOR_LESS = "<";
    public static final String OPERATOR_LE = "<=";
    public static final String OPERATOR_BETWEEN = "between";

    /**
     * Fixed at construction; subclasses pass either a constant name or the field string taken from
     * the map.
     */
    private final String field;
    private String operator;
    private boolean disabled;
    
    public CMDataRuleCondition(String field) {
        this.field = field;
    }
    
    /**
     * Each subclass calls this first; a null map changes nothing. operator becomes null when the
     * key is absent, while disabled keeps its prior value.
     */
    public void readFromApiMap(Map<String, Object> rootMap) {
        if(rootMap == null)
            return;
        
        operator = (String)rootMap.get("operator");
        Object obj = rootMap.get("disabled");
        if(obj != null) {
            disabled = (Boolean)obj;
        }
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    /**
     * Returns null for a null map or a map without field. Example: field "size" gives a
     * CMDataRuleNumCondition, while "subject" falls to the last branch and gives a
     * CMDataRuleStrCondition whose field is "subject".
     */
    public static CMDataRuleCondition parseApiMap(Map<String, Object> rootMap) {
        if(rootMap == null)
            return null;

        String field = (String)rootMap.get("field");
        if(field == null)
            return null;

        CMDataRuleCondition condition;
        if(field.equals("from"))
            condition = new CMDataRuleFromCondition();
        else if(field.equals("size"))
            condition = new CMDataRuleNumCondition(field);
        else if(field.equals("receivedDate"))
            condition = new CMDataRuleDateCondition(field);
        else if(field.equals("accounts"))
            condition = new CMDataRuleAccountCondition();
        else
            condition = new CMDataRuleStrCondition(field);

        // The whole map is passed on so the subclass reads its own keys from it.
        condition.readFromApiMap(rootMap);
        return condition;
    }

}
