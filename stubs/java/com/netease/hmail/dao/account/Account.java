/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import com.netease.hmail.dao.account.enums.AccountType;

/** An account: id is its own id, mainAccountId the id of its main account, which owns the mailbox. */
public class Account {
    private Long id;
    private Long mainAccountId;
    private Long orgId;
    private String name;
    private long extraMailboxSizeLimit;
    private long extraMailCountLimit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMainAccountId() {
        return mainAccountId;
    }

    public void setMainAccountId(Long mainAccountId) {
        this.mainAccountId = mainAccountId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getExtraMailboxSizeLimit() {
        return extraMailboxSizeLimit;
    }

    public void setExtraMailboxSizeLimit(long extraMailboxSizeLimit) {
        this.extraMailboxSizeLimit = extraMailboxSizeLimit;
    }

    public long getExtraMailCountLimit() {
        return extraMailCountLimit;
    }

    public void setExtraMailCountLimit(long extraMailCountLimit) {
        this.extraMailCountLimit = extraMailCountLimit;
    }

    private AccountType accountType = AccountType.NORMAL_ACCOUNT;
    private Long cosId = 1L;
    private Long domainId;

    /** The domain of a mail list (createMailListForMigrate); null for other accounts. */
    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public Long getCosId() {
        return cosId;
    }

    public void setCosId(Long cosId) {
        this.cosId = cosId;
    }
}
