/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/** An ordered set of rules, the unit a mailbox stores as its user or system filters. */
public class Rules {
    private final List<Rule> rules = new ArrayList<Rule>();

    public void addRule(Rule rule) {
        rules.add(rule);
    }

    /** Removes every rule with the id; true when one was there. */
    public boolean removeRule(int id) {
        boolean removed = false;
        for (Iterator<Rule> it = rules.iterator(); it.hasNext();) {
            if (it.next().getId() == id) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** The stored text form (see HMailRulerManager), read back by buildRulerFromString. */
    public String toScript() {
        JSONArray array = new JSONArray();
        for (Rule r : rules) {
            array.add(r.toJson());
        }
        return array.toJSONString();
    }

    @Override
    public String toString() {
        return toScript();
    }
}
