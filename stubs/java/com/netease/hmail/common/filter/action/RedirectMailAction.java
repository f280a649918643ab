/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Forwards the mail to the target, keeping a local copy when keepLocal. */
public class RedirectMailAction extends MailAction {
    private final String target;
    private final boolean keepLocal;

    public RedirectMailAction(String target) {
        this(target, false);
    }

    public RedirectMailAction(String target, boolean keepLocal) {
        this.target = target;
        this.keepLocal = keepLocal;
    }

    @Override
    String type() {
        return "redirect";
    }

    @Override
    void putParams(JSONObject o) {
        o.put("target", target);
        o.put("keepLocal", keepLocal);
    }
}
