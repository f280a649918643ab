package com.netease.hmail.server.migrate.internal;

import com.netease.hmail.dao.AccountService;
import com.netease.hmail.dao.ServiceFactory;
import com.netease.hmail.dao.account.AccountAssistAttrSet;
import com.netease.hmail.dao.account.Domain;
import com.netease.hmail.dao.account.MailListServiceImpl;
import com.netease.hmail.dao.account.OrganizationServiceImpl;
import com.netease.hmail.dao.account.enums.AccountType;
import com.netease.hmail.server.migrate.AccountMigrateResult;
import com.netease.hmail.server.migrate.MigrateException;
import com.netease.hmail.server.migrate.cm.CMServiceProvider;
import com.netease.hmail.server.utils.ym.DomainAdminDbHelper;
import com.netease.hmail.server.utils.ym.YmAccountDigest;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 邮件群组用户迁移
 * 
 *
 */
public class MailListAccountMigrateWorker extends AccountMigrateWorker
{
    private Map<Long, AccountMigrateResult> ymId2MigrateResult;
    private final Domain hmailDomain;
    private boolean alreadyInHmail = false;
    private final DomainAdminDbHelper dbHelper;
    private final OrganizationServiceImpl orgService;

    public MailListAccountMigrateWorker(YmAccountDigest digest, Long cosId,
            Map<Long, AccountMigrateResult> ymId2MigrateResult,
            Domain hmailDomain, CMServiceProvider cmProvider)
    {
        super(digest, cosId, true, cmProvider);

        this.ymId2MigrateResult = ymId2MigrateResult;
        this.hmailDomain = hmailDomain;

        this.dbHelper = DomainAdminDbHelper.getDefaultInstance();
        this.orgService = (OrganizationServiceImpl)ServiceFactory.getOrganizationService();
    }

    public boolean isAlreadyInHmail()
    {
        return alreadyInHmail;
    }

    public void setAlreadyInHmail(boolean alreadyInHmail)
    {
        this.alreadyInHmail = alreadyInHmail;
    }

    // 暂不迁安全邮件列表
    private String readSafeListFromCoremail() throws Exception
    {
        return null;
    }

    @Override
    protected void doMigrate(AccountMigrateResult result) throws Exception
    {
        // 1. read member list
        List<Long> members = dbHelper.getMaliListMemberIds(
                digest.getAccountId(), digest.getDomainId());

        // Sized to the member count with load factor 1.0 so adding every member needs no rehash;
        // the set also collapses duplicate account names.
        Set<String> memberSet = new HashSet<String>(members.size(), 1.00f);

        // Every list member must already have a migration result; one missing member aborts the
        // whole list, so members have to be migrated before their lists.
        for (Long ymAccountId : members) {
            AccountMigrateResult amResult = ymId2MigrateResult.get(ymAccountId);
            if (amResult == null)
                throw new MigrateException(
                        "not found account migrate result. ym_account_id="
                                + ymAccountId);
            memberSet.add(amResult.getAccountName());
        }

        // 2. build assistAttributeSet
        AccountAssistAttrSet attrSet = new AccountAssistAttrSet();
        attrSet.setMailListRight((byte) digest.getJunkFilter());
        
        if (digest.getJunkFilter() != 0) {
        }

        // add mail list
        if (isAlreadyInHmail()) {
            AccountService accountSrv = ServiceFactory.getAccountService();
            account = accountSrv.getAccount(getHmailAccountName());
            
            if (account!= null) {
                if (account.getAccountType() == AccountType.MAIL_LIST) {
                    ((MailListServiceImpl) ServiceFactory.getMailListService()).
                        replaceAllMembersForMigrate(
                            account.getId(), account.getDomainId(), memberSet);
                } else {
                    // An existing account of a type other than MAIL_LIST is refused, not
                    // converted.
                    throw new IOException(
                            "account type is not match, need MAIL_LIST, but is NORMAIL: account="
                                    + getHmailAccountName());
                }

                return;
            }
        }

        
        account = orgService.createMailListForMigrate(
                hmailDomain.getOrgId(), getCosId(), hmailDomain.getId(),
                digest.getAccountName(), attrSet, memberSet);
        if (account == null)
            throw new MigrateException("create maillist account failed. account="
                    + accountName);
    }
}
