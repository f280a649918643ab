/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.List;

import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.dao.account.enums.AccountType;

public interface AccountService {
    /** The account of that address, or null. */
    Account getAccount(String address) throws DaoException;

    /** The account of that address, or null; a disabled one only when includeDisabled. */
    Account getAccount(String address, boolean includeDisabled) throws DaoException;

    /** The main account of that address (the account itself for a main account), or null. */
    Account getMainAccount(String address) throws DaoException;

    /**
     * The accounts of those domains (the domain part of the address) with that status (an account
     * whose status was never set is NORMAL); type and limit (null: any) narrow the list.
     */
    List<Account> findListByDomainIds(List<Long> domainIds, AccountType type, AccountStatus status, Integer limit)
            throws DaoException;
}
