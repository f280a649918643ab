/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Sets the mail's label. */
public class SetLabelAction extends MailAction {
    private final byte label;

    public SetLabelAction(byte label) {
        this.label = label;
    }

    @Override
    String type() {
        return "label";
    }

    @Override
    void putParams(JSONObject o) {
        o.put("label", label);
    }
}
