/*
 * Stand-in for the target mail server's data-layer entry point (its library cannot be had here).
 * Its services work on the target store of stub.TargetStore.
 */
package com.netease.hmail.dao;

import java.io.IOException;

import com.netease.hmail.dao.account.AccountServiceImpl;
import com.netease.hmail.dao.account.CosServiceImpl;
import com.netease.hmail.dao.agent.AgentServiceImpl;
import com.netease.hmail.dao.contacts.PersonalContactServiceImpl;
import com.netease.hmail.dao.mailbox.MailServiceImpl;
import com.netease.hmail.dao.mailbox.MailboxServiceImpl;
import com.netease.hmail.dao.tag.TagServiceImpl;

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

    /** The folders are the mailbox's: the mailbox service serves them. */
    public static MailboxService getFolderService() {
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

    // Agents, tags, delivery statuses, scheduled tasks, removed-mail records, archive records.
    private static final AgentServiceImpl AGENT_SERVICE = new AgentServiceImpl();
    private static final TagServiceImpl TAG_SERVICE = new TagServiceImpl();
    private static final MailDeliveryStatusService DELIVERY_STATUS_SERVICE = new MailDeliveryStatusService();
    private static final ScheduledTaskService SCHEDULED_TASK_SERVICE = new ScheduledTaskService();
    private static final MailDelHistoryService MAIL_DEL_HISTORY_SERVICE = new MailDelHistoryService();
    private static final ArchiveAccountService ARCHIVE_ACCOUNT_SERVICE = new ArchiveAccountService();

    public static AgentServiceImpl getAgentService() {
        return AGENT_SERVICE;
    }

    public static TagServiceImpl getTagService() {
        return TAG_SERVICE;
    }

    public static MailDeliveryStatusService getDeliveryStatusService() {
        return DELIVERY_STATUS_SERVICE;
    }

    public static ScheduledTaskService getScheduledTaskService() {
        return SCHEDULED_TASK_SERVICE;
    }

    public static MailDelHistoryService getMailDelHistoryService() {
        return MAIL_DEL_HISTORY_SERVICE;
    }

    public static ArchiveAccountService getArchiveAccountService() {
        return ARCHIVE_ACCOUNT_SERVICE;
    }

    // Domains and organizations.
    private static final com.netease.hmail.dao.account.DomainServiceImpl DOMAIN_SERVICE =
            new com.netease.hmail.dao.account.DomainServiceImpl();
    private static final OrganizationService ORGANIZATION_SERVICE =
            new com.netease.hmail.dao.account.OrganizationServiceImpl();

    public static com.netease.hmail.dao.account.DomainServiceImpl getDomainService() {
        return DOMAIN_SERVICE;
    }

    public static OrganizationService getOrganizationService() {
        return ORGANIZATION_SERVICE;
    }

    private static final com.netease.hmail.dao.account.MailListServiceImpl MAIL_LIST_SERVICE =
            new com.netease.hmail.dao.account.MailListServiceImpl();

    public static com.netease.hmail.dao.account.MailListServiceImpl getMailListService() {
        return MAIL_LIST_SERVICE;
    }
}
