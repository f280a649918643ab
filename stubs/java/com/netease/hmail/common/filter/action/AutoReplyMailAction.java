/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Answers the sender with the content. */
public class AutoReplyMailAction extends MailAction {
    private final String replyContent;

    public AutoReplyMailAction(String replyContent) {
        this.replyContent = replyContent;
    }

    public String getReplyContent() {
        return replyContent;
    }

    @Override
    String type() {
        return "reply";
    }

    @Override
    void putParams(JSONObject o) {
        o.put("content", replyContent);
    }
}
