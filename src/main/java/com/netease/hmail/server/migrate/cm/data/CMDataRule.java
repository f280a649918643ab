/*
 * Models one mail filter rule read from an API map: its id, name, two flags, an operator string
 * that defaults to "and", and ordered lists of conditions and actions. readFromApiMap fills the
 * scalar fields, then passes each condition map to CMDataRuleCondition.parseApiMap, which picks a
 * subclass by field name, and each action map to CMDataRuleAction.parseApiMap, keeping only
 * non-null results.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CMDataRule {
    private int id;
    private String name;
    private boolean disabled;
    private boolean isContinue;
    /**
     * Defaults to "and"; readFromApiMap also restores "and" when the map has no operator key.
     */
    private String operator = "and";
    /**
     * Both lists start empty and readFromApiMap appends to them without clearing, so reading twice
     * into one object doubles the entries.
     */
    private List<CMDataRuleCondition> condList = new ArrayList<CMDataRuleCondition>();
    private List<CMDataRuleAction> actionList = new ArrayList<CMDataRuleAction>();

    @SuppressWarnings("unchecked")
    public void readFromApiMap(Map<String, Object> rootMap) {
        // A null map leaves every field at its default.
        if(rootMap == null)
            return;
        
        // id is required: a missing key throws NullPointerException on intValue before any other
        // field is set. Any Number type is accepted.
        id = ((Number)rootMap.get("id")).intValue();
        name = (String)rootMap.get("name");
        // disabled and continue keep their prior values when absent, which on a fresh object is
        // false.
        Object obj = rootMap.get("disabled");
        if(obj != null)
            disabled = (Boolean)obj;

        obj = rootMap.get("continue");
        if(obj != null)
            isContinue = (Boolean)obj;

        obj = rootMap.get("operator");
        if(obj != null) {
            operator = (String)obj;
        } else {
            operator = "and";
        }

        //注意，这里有一个CoreAPI的拼写错误，即 “condictions” 正确的拼写应该是 "conditions"
        List<Map<String, Object>>conds = (List<Map<String, Object>>)rootMap.get("condictions");
        // Entries that parseApiMap rejects (a null map or one without a field key) are skipped, so
        // condList may be shorter than the API list but keeps its order.
        if(conds != null) {
            for(Map<String, Object> item : conds) {
                CMDataRuleCondition cond = CMDataRuleCondition.parseApiMap(item);
                if(cond != null)
                    condList.add(cond);
            }
        }

        List<Map<String, Object>> actions = (List<Map<String, Object>>)rootMap.get("actions");
        if(actions != null) {
            for(Map<String, Object> item : actions) {
                // Null results from the action parser are dropped the same way.
                CMDataRuleAction action = CMDataRuleAction.parseApiMap(item);
                if(action != null)
                    actionList.add(action);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public void setContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<CMDataRuleCondition> getCondList() {
        return condList;
    }

    public void setCondList(List<CMDataRuleCondition> condList) {
        this.condList = condList;
    }

    public List<CMDataRuleAction> getActionList() {
        return actionList;
    }

    public void setActionList(List<CMDataRuleAction> actionList) {
        this.actionList = actionList;
    }

}
