/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.Map;

import com.netease.hmail.dao.account.MailRule;
import com.netease.hmail.dao.mailbox.Folder;
import com.netease.hmail.dao.mailbox.Mailbox;

public interface MailboxService {
    Mailbox getMailbox(Long mailboxId) throws DaoException;

    /** Folder id to folder, in id order. */
    Map<Integer, Folder> getAllFolder(Long mailboxId) throws DaoException;

    Folder createFolder(Long mailboxId, String name, int parentId) throws DaoException;

    void addBlackList(Long mailboxId, String[] emails) throws DaoException;

    void addWhiteList(Long mailboxId, String[] emails) throws DaoException;

    void moveMail(Long mailboxId, Long mailId, Integer folderId) throws DaoException;

    void removeMail(Long mailboxId, Long mailId, int delType, String clientIp) throws DaoException;

    /** Removes every mail of the folder; returns how many. */
    int removeAllMails(Long mailboxId, Integer folderId, int delType, String clientIp) throws DaoException;

    /**
     * Writes the mailbox rule's system filters and user filter rules (scripts; a null one stays as
     * it is), creating the rule when the mailbox has none.
     */
    void updateFilterRules(Long mailboxId, String systemFilters, String filterRules) throws DaoException;

    /** Replaces the mailbox's rule (keeping its id) and its black and white lists with mr's. */
    void updateMailRule(Long mailboxId, MailRule mr) throws DaoException;

    /** Marks the mail to be handled at time (ms). */
    void delayHandle(Long mailboxId, Long mailId, long time) throws DaoException;

    void destroyFolder(Long mailboxId, Integer folderId) throws DaoException;

    void modifyMailFlags(Long mailboxId, Long mailId, FlagUpdateRegister flags) throws DaoException;

    void cancelDelayHandle(Long mailboxId, Long mailId) throws DaoException;
}
