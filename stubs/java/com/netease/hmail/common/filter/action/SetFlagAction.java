/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Sets the mail's flag bits. */
public class SetFlagAction extends MailAction {
    private final long flags;

    public SetFlagAction(long flags) {
        this.flags = flags;
    }

    @Override
    String type() {
        return "flag";
    }

    @Override
    void putParams(JSONObject o) {
        o.put("flags", flags);
    }
}
