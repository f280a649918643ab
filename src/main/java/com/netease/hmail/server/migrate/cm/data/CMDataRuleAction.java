package com.netease.hmail.server.migrate.cm.data;

import java.util.Map;

/**
 * One action of a filter rule: its type (discard, reject, forward, reply, move, flags, ...), its
 * parameters as the server gave them, and whether it is disabled.
 */
public class CMDataRuleAction {
    private String type;
    private Map<String, Object> params;
    private boolean disabled;

    /**
     * Returns null for a null map or a missing "type". disabled stays false when the key is
     * absent.
     */
    @SuppressWarnings("unchecked")
    public static CMDataRuleAction parseApiMap(Map<String, Object> rootMap) {
        if (rootMap == null || rootMap.get("type") == null) {
            return null;
        }
        CMDataRuleAction action = new CMDataRuleAction();
        action.type = (String) rootMap.get("type");
        action.params = (Map<String, Object>) rootMap.get("params");
        Object obj = rootMap.get("disabled");
        if (obj != null) {
            action.disabled = (Boolean) obj;
        }
        return action;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
