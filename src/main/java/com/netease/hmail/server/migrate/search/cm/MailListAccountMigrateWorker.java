/*
 * Migrates a mail-list account. Each member's ym account id is mapped to the account name recorded
 * in the given migrate results, so every member must already have a result in that map. When the
 * caller marks the list as already present and the target account exists, that account's members
 * are replaced; otherwise a new mail list is created with the members. The created or found
 * account is stored in the inherited account field.
 */
package com.netease.hmail.server.migrate.search.cm;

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

public class MailListAccountMigrateWorker extends AccountMigrateWorker {
	/**
	 * Keyed by ym account id; every member of the list needs an entry, or doMigrate throws
	 * MigrateException.
	 */
	private Map<Long /* ym_account_id */, AccountMigrateResult> ymId2MigrateResult;
	private final Domain hmailDomain;
	/**
	 * Set by the caller; when true, doMigrate first tries to update an existing target account.
	 */
	private boolean alreadyInHmail = false;
	private final DomainAdminDbHelper dbHelper;
	private final OrganizationServiceImpl orgService;

	public MailListAccountMigrateWorker(YmAccountDigest digest, Long cosId,
			Map<Long, AccountMigrateResult> ymId2MigrateResult,
			Domain hmailDomain, CMServiceProvider cmProvider) {
		super(digest, cosId, true /* isMailList */, cmProvider);
		this.ymId2MigrateResult = ymId2MigrateResult;
		this.hmailDomain = hmailDomain;
		this.dbHelper = DomainAdminDbHelper.getDefaultInstance();
		this.orgService = (OrganizationServiceImpl) ServiceFactory
				.getOrganizationService();
	}
	
	public boolean isAlreadyInHmail() {
		return alreadyInHmail;
	}
	
	public void setAlreadyInHmail(boolean alreadyInHmail) {
		this.alreadyInHmail = alreadyInHmail;
	}
	
	private String readSafeListFromCoremail() throws Exception {
		return null;
	}

	@Override
	protected void doMigrate(AccountMigrateResult result) throws Exception {
		List<Long> members = dbHelper.getMaliListMemberIds(
				digest.getAccountId(), digest.getDomainId());
		// Capacity is the member count with load factor 1.0, so all names fit without rehashing.
		Set<String> memberSet = new HashSet<String>(members.size(), 1.0f);
		for (Long ymAccountId : members) {
			AccountMigrateResult amResult = ymId2MigrateResult.get(ymAccountId);
			if (null == amResult) {
				throw new MigrateException(
						"not found account migrate result. ym_account_id="
								+ ymAccountId);
			}

			memberSet.add(amResult.getAccountName());
		}
		
		AccountAssistAttrSet attrSet = new AccountAssistAttrSet();
		// The junk-filter value is narrowed to a byte for the list right, so values outside
		// -128..127 wrap.
		attrSet.setMailListRight((byte) digest.getJunkFilter());
		if (digest.getJunkFilter() != 0) {
		}
		
		// An existing account must be of type MAIL_LIST, or an IOException is thrown; its whole
		// member set is then replaced and no list is created. A null lookup falls through to
		// creation.
		if (isAlreadyInHmail()) {
			AccountService accountSrv = ServiceFactory.getAccountService();
			account = accountSrv.getAccount(getHmailAccountName());
			if (null != account) {
				if (account.getAccountType() != AccountType.MAIL_LIST) {
					throw new IOException(
                            "account type is not match, need MAIL_LIST, but is NORMAIL: account="
                                    + getHmailAccountName());
				}
				
				((MailListServiceImpl)ServiceFactory.getMailListService()).replaceAllMembersForMigrate(account.getId(),
						account.getDomainId(), memberSet);
				return;
			}
		}
		
		// Created under the target domain's org and id with the cos id; a null result raises
		// MigrateException.
		account = orgService.createMailListForMigrate(
				hmailDomain.getOrgId(), getCosId(),
				hmailDomain.getId(), digest.getAccountName(), attrSet, memberSet);
        if (account == null) {
            throw new MigrateException(
                    "create maillist account failed. account=" + accountName);
        }
	}

}
