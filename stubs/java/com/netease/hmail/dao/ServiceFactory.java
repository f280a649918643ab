/*
 * Stand-in for the target mail server's data-layer entry point (its library cannot be had here).
 * Its services work on the target store of stub.TargetStore.
 */
package com.netease.hmail.dao;

import java.io.IOException;

import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;

import stub.TargetStore;

public final class ServiceFactory {
    private static final AccountService ACCOUNT_SERVICE = new AccountServiceImpl();
    private static final MailboxService MAILBOX_SERVICE = new MailboxServiceImpl();
    private static final MailService MAIL_SERVICE = new MailServiceImpl();
    private static final PersonalContactService CONTACT_SERVICE = new PersonalContactServiceImpl();
    private static final CosService COS_SERVICE = new CosServiceImpl();

    private ServiceFactory() {
    }

    /** Opens the target store: creates the accounts listed in its accounts.txt. */
    public static void initialize() throws IOException {
        TargetStore.createListedAccounts();
    }

    public static AccountService getAccountService() {
        return ACCOUNT_SERVICE;
    }

    public static MailboxService getMailboxService() {
        return MAILBOX_SERVICE;
    }

    public static MailService getMailService() {
        return MAIL_SERVICE;
    }

    public static PersonalContactService getPersonalContactService() {
        return CONTACT_SERVICE;
    }

    public static CosService getCosService() {
        return COS_SERVICE;
    }

    private static final MailRuleService MAIL_RULE_SERVICE = new com.netease.hmail.dao.account.MailRuleServiceImpl();

    public static MailRuleService getMailRuleService() {
        return MAIL_RULE_SERVICE;
    }
}
