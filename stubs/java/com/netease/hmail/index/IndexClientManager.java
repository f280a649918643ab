/*
 * Stand-in for the target mail server's search-index client (its library cannot be had here): the
 * index is searchindex.json of each mailbox folder in the target store, which the data layer fills
 * when it stores a mail.
 */
package com.netease.hmail.index;

import java.io.File;
import java.io.IOException;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.common.config.ConfigNode;

import stub.TargetStore;

public final class IndexClientManager {
    private static final IndexClientManager INSTANCE = new IndexClientManager();

    /** The index operations. */
    public static class IndexService {
        /** Removes the mail from the mailbox's index; false when it was not there. */
        public boolean delete(String mailboxId, Long mailId) throws IOException {
            synchronized (TargetStore.class) {
                File f = new File(TargetStore.mailboxDir(Long.parseLong(mailboxId)), "searchindex.json");
                JSONObject entries = TargetStore.readObject(f);
                if (!entries.containsKey(String.valueOf(mailId))) {
                    return false;
                }
                entries.remove(String.valueOf(mailId));
                TargetStore.write(f, entries);
                return true;
            }
        }
    }

    private final IndexService service = new IndexService();

    private IndexClientManager() {
    }

    public static IndexClientManager getInstance() {
        return INSTANCE;
    }

    public void initialize(ConfigNode config) {
    }

    public IndexService getService() {
        return service;
    }
}
