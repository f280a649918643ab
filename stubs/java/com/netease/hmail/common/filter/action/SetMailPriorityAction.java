/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Sets the mail's priority. */
public class SetMailPriorityAction extends MailAction {
    private final byte priority;

    public SetMailPriorityAction(byte priority) {
        this.priority = priority;
    }

    @Override
    String type() {
        return "priority";
    }

    @Override
    void putParams(JSONObject o) {
        o.put("priority", priority);
    }
}
