/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Refuses the mail with the content as the reason. */
public class RejectMailAction extends MailAction {
    private final String content;

    public RejectMailAction(String content) {
        this.content = content;
    }

    @Override
    String type() {
        return "reject";
    }

    @Override
    void putParams(JSONObject o) {
        o.put("content", content);
    }
}
