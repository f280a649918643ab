/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.archive.ArchiveAccountRecord;

import stub.MailboxFile;
import stub.TargetStore;

/** An account's archive record, in archive.json of its mailbox folder (absent: no record). */
public class ArchiveAccountService {
    private static final String FILE = "archive.json";

    /** The record, or null. */
    public ArchiveAccountRecord getArchiveAccount(Long mainAccountId) throws DaoException {
        JSONObject json = MailboxFile.object(mainAccountId, FILE);
        return json.isEmpty() ? null : json.toJavaObject(ArchiveAccountRecord.class);
    }

    /** Stops archiving: the record stays, closed. */
    public void closeArchive(Long mainAccountId) throws DaoException {
        synchronized (TargetStore.class) {
            ArchiveAccountRecord record = getArchiveAccount(mainAccountId);
            if (record == null) {
                throw MailboxFile.error("no archive record " + mainAccountId);
            }
            record.setArchiveType(ArchiveAccountRecord.ArchiveType.CLOSED.getValue());
            MailboxFile.write(mainAccountId, FILE, record);
        }
    }
}
