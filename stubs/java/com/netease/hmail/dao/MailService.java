/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.List;

import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;

public interface MailService {
    /** The mail's meta, or null. */
    Mail getMail(Long mailboxId, Long mailId) throws DaoException;

    /** The stored message parsed again, or null when the mail is not stored. */
    StoredMessageDescriptor getMailBody(Long mailboxId, Long mailId) throws DaoException;

    /** The ids of the folder's removed mails recorded with that removal type; at most limit (null: all). */
    List<Long> findRemovedMailIdByFolderId(Long mailboxId, Integer folderId, MailDelRecordType type, Integer limit)
            throws DaoException;
}
