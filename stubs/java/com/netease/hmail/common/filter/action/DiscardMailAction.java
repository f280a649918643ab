/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Drops the mail. */
public class DiscardMailAction extends MailAction {
    @Override
    String type() {
        return "discard";
    }

    @Override
    void putParams(JSONObject o) {
    }
}
