/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox;

import com.alibaba.fastjson.JSONObject;

/** A mailbox's mail settings (mailbox.json mailSettings). */
public class MailSettings {
    private final JSONObject values;

    public MailSettings(JSONObject values) {
        this.values = values == null ? new JSONObject() : values;
    }

    public String getHome_phone() {
        return values.getString("home_phone");
    }
}
