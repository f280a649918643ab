/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.List;

import com.netease.hmail.dao.mailbox.accessory.MailDelHistoryRecord;

import stub.MailboxFile;
import stub.TargetStore;

/**
 * The records of a mailbox's removed mails, in delhistory.json of its folder
 * (MailService.findRemovedMailIdByFolderId reads them).
 */
public class MailDelHistoryService {
    public static final String FILE = "delhistory.json";

    private static List<MailDelHistoryRecord> read(Long mailboxId) throws DaoException {
        return MailboxFile.list(mailboxId, FILE, MailDelHistoryRecord.class);
    }

    public void createDelRecord(MailDelHistoryRecord record) throws DaoException {
        synchronized (TargetStore.class) {
            List<MailDelHistoryRecord> list = read(record.getMailboxId());
            list.add(record);
            MailboxFile.write(record.getMailboxId(), FILE, list);
        }
    }
}
