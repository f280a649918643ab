/*
 * Stand-in for the target mail server's mail-filter library (its library cannot be had here).
 * Only the members the migration code calls. A rule set is stored as text: the JSON form that
 * HMailRulerManager documents.
 */
package com.netease.hmail.common.filter.action;

import com.alibaba.fastjson.JSONObject;

/** Files the mail into the folder. */
public class FileIntoMailAction extends MailAction {
    private final int folderId;

    public FileIntoMailAction(int folderId) {
        this.folderId = folderId;
    }

    @Override
    String type() {
        return "fileinto";
    }

    @Override
    void putParams(JSONObject o) {
        o.put("folderId", folderId);
    }
}
