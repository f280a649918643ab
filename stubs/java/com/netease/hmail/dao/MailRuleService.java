/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import com.netease.hmail.dao.account.MailRule;

public interface MailRuleService {
    /** The mailbox's rule of that id, or null when the mailbox has no such rule. */
    MailRule getMailRule(Long ruleId, Long mailboxId) throws DaoException;
}
