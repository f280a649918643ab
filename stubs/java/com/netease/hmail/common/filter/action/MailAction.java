/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/**
 * What a rule does with a matching mail. Stored form: {"type", "disable"} plus the action's own
 * keys: reply {"content"}, reject {"content"}, redirect {"target", "keepLocal"}, fileinto
 * {"folderId"}, flag {"flags"}, label {"label"}, priority {"priority"}, discard none.
 */
public abstract class MailAction {
    private boolean disable;

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    abstract String type();

    /** Puts the action's own keys into its stored form. */
    abstract void putParams(JSONObject o);

    public String script() {
        return toJson().toJSONString();
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("type", type());
        putParams(o);
        o.put("disable", disable);
        return o;
    }

    /** The action of a stored form; IllegalArgumentException for an unknown type. */
    public static MailAction fromJson(JSONObject o) {
        String type = o.getString("type");
        MailAction a;
        if ("reply".equals(type)) {
            a = new AutoReplyMailAction(o.getString("content"));
        } else if ("reject".equals(type)) {
            a = new RejectMailAction(o.getString("content"));
        } else if ("redirect".equals(type)) {
            a = new RedirectMailAction(o.getString("target"), o.getBooleanValue("keepLocal"));
        } else if ("fileinto".equals(type)) {
            a = new FileIntoMailAction(o.getIntValue("folderId"));
        } else if ("flag".equals(type)) {
            a = new SetFlagAction(o.getLongValue("flags"));
        } else if ("label".equals(type)) {
            a = new SetLabelAction(o.getByteValue("label"));
        } else if ("priority".equals(type)) {
            a = new SetMailPriorityAction(o.getByteValue("priority"));
        } else if ("discard".equals(type)) {
            a = new DiscardMailAction();
        } else {
            throw new IllegalArgumentException("unknown action type: " + type);
        }
        a.disable = o.getBooleanValue("disable");
        return a;
    }

    @Override
    public String toString() {
        return script();
    }
}
