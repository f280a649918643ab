/*
 * Stand-in for the target mail server's mail sync helper (its library cannot be had here): writes
 * what a parsed message descriptor holds (size, send date, subject, sender, attachments) into the
 * meta of the listed mails in the target store.
 */
package com.netease.hmail.server.utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;

import stub.TargetStore;

public final class SyncUtil {
    private SyncUtil() {
    }

    /** mails: mailbox id to the ids of its mails to sync. */
    public static void sync(StoredMessageDescriptor md, Map<String, List<String>> mails) throws Exception {
        synchronized (TargetStore.class) {
            for (Map.Entry<String, List<String>> e : mails.entrySet()) {
                for (String mailId : e.getValue()) {
                    File f = TargetStore.mailFile(Long.parseLong(e.getKey()), Long.parseLong(mailId), ".json");
                    if (!f.exists()) {
                        throw new IllegalArgumentException("no mail " + e.getKey() + "/" + mailId);
                    }
                    JSONObject meta = TargetStore.readObject(f);
                    meta.put("size", md.getSize());
                    TargetStore.putMessageFacts(meta, md);
                    TargetStore.write(f, meta);
                }
            }
        }
    }
}
