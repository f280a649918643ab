/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;

public interface MailService {
    /** The mail's meta, or null. */
    Mail getMail(Long mailboxId, Long mailId) throws DaoException;

    /** The stored message parsed again, or null when the mail is not stored. */
    StoredMessageDescriptor getMailBody(Long mailboxId, Long mailId) throws DaoException;
}
