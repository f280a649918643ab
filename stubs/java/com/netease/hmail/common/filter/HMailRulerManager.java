/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads a stored rule set back. The text form (written by Rules.toScript) is a JSON array of rules
 * in order: {"id", "name", "disable", "continue", "system", "conditions": [...], "actions":
 * [...]}; a condition is {"field" (SieveField), "op" (Rule.Operator), "operand": [strings],
 * "not", "ignoreCase", "disable"} or {"always": true}; an action is {"type", "disable"} with its
 * parameter (see MailAction).
 */
public final class HMailRulerManager {
    private static final HMailRulerManager INSTANCE = new HMailRulerManager();

    private HMailRulerManager() {
    }

    public static HMailRulerManager getInstance() {
        return INSTANCE;
    }

    /** The rules of a stored script; IllegalArgumentException when the text is not one. */
    public Rules buildRulerFromString(String script) {
        Rules rules = new Rules();
        try {
            JSONArray array = JSON.parseArray(script);
            if (array != null) {
                for (Object o : array) {
                    rules.addRule(Rule.fromJson((JSONObject) o));
                }
            }
        } catch (JSONException | ClassCastException | NullPointerException e) {
            throw new IllegalArgumentException("not a rule script: " + script, e);
        }
        return rules;
    }
}
