/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.common.filter.action.MailAction;

/**
 * A filter rule: id and name, its conditions (all must hold) and its actions in order. System
 * rules (auto reply -100, forwarding -200) are built with build(true).
 */
public class Rule {
    /** How a condition compares the field with its operands. */
    public enum Operator {
        CONTAINS, IS, MATCH, LT, GT, LE, GE, BETWEEN, IN
    }

    private final int id;
    private final String name;
    private boolean disable;
    private boolean continueNext;
    private boolean system;
    private final List<Condition> conditions = new ArrayList<Condition>();
    private final List<MailAction> actions = new ArrayList<MailAction>();

    private Rule(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public List<MailAction> getAcitonList() {
        return actions;
    }

    JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("name", name);
        o.put("disable", disable);
        o.put("continue", continueNext);
        o.put("system", system);
        JSONArray conds = new JSONArray();
        for (Condition c : conditions) {
            conds.add(c.toJson());
        }
        o.put("conditions", conds);
        JSONArray acts = new JSONArray();
        for (MailAction a : actions) {
            acts.add(a.toJson());
        }
        o.put("actions", acts);
        return o;
    }

    static Rule fromJson(JSONObject o) {
        Rule r = new Rule(o.getString("name"), o.getIntValue("id"));
        r.disable = o.getBooleanValue("disable");
        r.continueNext = o.getBooleanValue("continue");
        r.system = o.getBooleanValue("system");
        for (Object c : o.getJSONArray("conditions")) {
            r.conditions.add(Condition.fromJson((JSONObject) c));
        }
        for (Object a : o.getJSONArray("actions")) {
            r.actions.add(MailAction.fromJson((JSONObject) a));
        }
        return r;
    }

    @Override
    public String toString() {
        return toJson().toJSONString();
    }

    public static final class RuleBuild {
        private final Rule rule;

        private RuleBuild(String name, int id) {
            rule = new Rule(name, id);
        }

        public static RuleBuild newBuild(String name, int id) {
            return new RuleBuild(name, id);
        }

        public RuleBuild addDisable(boolean disable) {
            rule.disable = disable;
            return this;
        }

        public RuleBuild addContinue(boolean continueNext) {
            rule.continueNext = continueNext;
            return this;
        }

        public RuleBuild addCondition(Condition condition) {
            rule.conditions.add(condition);
            return this;
        }

        public RuleBuild addAction(MailAction action) {
            rule.actions.add(action);
            return this;
        }

        public Rule build() {
            return build(false);
        }

        /** A system rule (auto reply, forwarding) when system is true. */
        public Rule build(boolean system) {
            rule.system = system;
            return rule;
        }
    }
}
