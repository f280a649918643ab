/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.List;

import com.netease.hmail.dao.account.Account;
import com.netease.hmail.dao.account.enums.AccountStatus;

public interface AccountService {
    /** The account of that address, or null. */
    Account getAccount(String address) throws DaoException;

    /** The account of that address, or null; a disabled one only when includeDisabled. */
    Account getAccount(String address, boolean includeDisabled) throws DaoException;

    /** The main account of that address (the account itself for a main account), or null. */
    Account getMainAccount(String address) throws DaoException;

    /**
     * The accounts of those domains in that status (an account without one is NORMAL); the second
     * and last arguments are null at every caller and not kept.
     */
    List<Account> findListByDomainIds(List<Long> domainIds, Object type, AccountStatus status, Object last)
            throws DaoException;
}
