/*
 * Rule condition on the from field: a string condition that, after the string keys operand,
 * ignoreCase and listOfValues are read, also reads three boolean flags. Each flag keeps its prior
 * value, false on a new object, when its key is absent or null.
 */
package com.netease.hmail.server.migrate.cm.data;

import java.util.Map;

public class CMDataRuleFromCondition extends CMDataRuleStrCondition {
    private boolean forAddress;
    private boolean forIAddress;
    private boolean flagOperatorOr;

    public CMDataRuleFromCondition() {
        super("from");
    }

    @Override
    public void readFromApiMap(Map<String, Object> rootMap) {
        // Calling super first fills operator, disabled and the string operand before the flags; a
        // null map then returns here without further change.
        super.readFromApiMap(rootMap);
        if(rootMap == null)
            return;

        Object obj = rootMap.get("forAddress");
        if(obj != null)
            forAddress = (Boolean)obj;
        
        obj = rootMap.get("forIAddress");
        if(obj != null)
            forIAddress = (Boolean)obj;
        
        obj = rootMap.get("flagOperatorOr");
        if(obj != null)
            flagOperatorOr = (Boolean)obj;
    }

    public boolean isForAddress() {
        return forAddress;
    }

    public void setForAddress(boolean forAddress) {
        this.forAddress = forAddress;
    }

    public boolean isForIAddress() {
        return forIAddress;
    }

    public void setForIAddress(boolean forIAddress) {
        this.forIAddress = forIAddress;
    }

    public boolean isFlagOperatorOr() {
        return flagOperatorOr;
    }

    public void setFlagOperatorOr(boolean flagOperatorOr) {
        this.flagOperatorOr = flagOperatorOr;
    }
}
