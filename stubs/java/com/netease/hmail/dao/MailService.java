/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.List;

import com.netease.hmail.dao.mailbox.enums.MailDelRecordType;
import com.netease.hmail.dao.mailbox.mail.Mail;
import com.netease.hmail.dao.mailbox.mail.MailSummary;
import com.netease.hmail.dao.mailbox.mail.StoredMessageDescriptor;

public interface MailService {
    /** The mail's meta, or null. */
    Mail getMail(Long mailboxId, Long mailId) throws DaoException;

    /** The stored message parsed again, or null when the mail is not stored. */
    StoredMessageDescriptor getMailBody(Long mailboxId, Long mailId) throws DaoException;

    /** The ids of the folder's removed mails recorded with that removal type; at most limit (null: all). */
    List<Long> findRemovedMailIdByFolderId(Long mailboxId, Integer folderId, MailDelRecordType type, Integer limit)
            throws DaoException;

    MailSummary getMailSummary(Long mailboxId, Long mailId) throws DaoException;

    /**
     * The summaries of the mailbox's mails in mail id order, of one folder (null: all), removed
     * ones only when withRemoved; at most limit (negative: all). since and order are not used.
     */
    List<MailSummary> findMailSummaryByCondition(Long mailboxId, Integer folderId, Long since, boolean withRemoved,
            String order, int limit) throws DaoException;

    /** Sets the priority (and the label, background colour and anti-virus status not null) of the mails. */
    void updateAllMailExtraInfos(Long mailboxId, List<Long> mailIds, short priority, Short label,
            Short backgroundColor, String antiVirusStatus, Object extra) throws DaoException;

    /** The mail of that id in whichever mailbox holds it, or null (a removed one only when withRemoved). */
    Mail getMail(Long mailId, boolean withRemoved) throws DaoException;

    List<MailSummary> getAllMailSummaries(Long mailboxId, List<Long> mailIds, boolean withRemoved, boolean withUid,
            String order, boolean withMeta, boolean fromMaster) throws DaoException;

    List<Long> findMailIdByFolderId(Long mailboxId, Integer folderId, byte removed, Long from, Long to)
            throws DaoException;

    List<MailSummary> findMailSummaryByFolderId(Long mailboxId, Integer folderId, Long from, Long to, long limit,
            boolean withRemoved) throws DaoException;

    void updateMailExtraInfo(Long mailboxId, Long mailId, short priority, short label, short backgroundColor,
            String antiVirusStatus, Object extra) throws DaoException;

    void updateMailMetadata(Long mailboxId, Long mailId, java.util.Map<String, Object> metaData) throws DaoException;
}
