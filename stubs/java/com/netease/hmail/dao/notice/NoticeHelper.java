/*
 * Stand-in for the target mail server's notice publisher (its library cannot be had here):
 * instead of publishing an event to the target's servers, it files it as a line in notices.log at
 * the root of the target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.notice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import com.netease.hmail.common.config.Configuration;
import com.netease.hmail.dao.notice.event.DomainNoticeEvent;

import stub.TargetStore;

public class NoticeHelper {
    private static final NoticeHelper INSTANCE = new NoticeHelper();

    /** The store needs no settings. */
    public static void initialize(Configuration configuration) {
    }

    /** The one publisher exists from the start; the listener of published events is not kept. */
    public static NoticeHelper createServiceInstance(Object listener) {
        return INSTANCE;
    }

    public static NoticeHelper getServiceInstance() {
        return INSTANCE;
    }

    public void publishTopicNoticeEvent(DomainNoticeEvent event) throws IOException {
        File log = new File(TargetStore.root(), "notices.log");
        log.getParentFile().mkdirs();
        synchronized (TargetStore.class) {
            Writer w = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try {
                w.write(event + "\n");
            } finally {
                w.close();
            }
        }
    }
}
