/*
 * Stand-in for the target mail server's mailbox-capacity notifier (its library cannot be had
 * here): instead of sending the notice, it files it in notices.log of the mailbox's folder in the
 * target store.
 */
package com.netease.hmail.server.delivery.utils.push;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.dao.account.Account;

import stub.TargetStore;

public class StoreCapacityNotifier implements IMailboxCapacityNotifier {
    @Override
    public void initialize(ConfigNode config) {
    }

    @Override
    public void notify(Account account, int mailCount, long mailSize, int mailCountLimit, long mailSizeLimit)
            throws Exception {
        File log = new File(TargetStore.mailboxDir(account.getMainAccountId()), "notices.log");
        Writer w = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
        try {
            w.write(String.format("%d capacity account=%s count=%d/%d size=%d/%d%n", System.currentTimeMillis(),
                    account.getName(), mailCount, mailCountLimit, mailSize, mailSizeLimit));
        } finally {
            w.close();
        }
    }

    @Override
    public void dispose() {
    }
}
