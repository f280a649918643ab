/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import com.netease.hmail.dao.account.AccountAssistAttrSet;
import com.netease.hmail.dao.account.Organization;

public interface OrganizationService {
    /** The organization of that external id, or null. */
    Organization getOrganization(String externalId, boolean includeDisabled) throws DaoException;

    /** Stores org under a new id and returns it. */
    Organization createOrganization(Organization org, Long creatorId) throws DaoException;

    /** Attaches the domain to the organization; the domain is NORMAL from then on. */
    void addDomain(Long orgId, Long domainId) throws DaoException;

    /** Removes the account and, for a main account, its mailbox. */
    void removeAccount(Long accountId) throws DaoException;

    /** Removes the organization with its domains and their accounts. */
    void destroyOrganiztion(Long orgId) throws DaoException;

    void activeAccount(Long accountId) throws DaoException;

    void disableAccount(Long accountId) throws DaoException;

    /** Writes the attributes the set holds (non-null) into the account. */
    void updateAccountAssistAttribute(Long accountId, AccountAssistAttrSet attrs) throws DaoException;
}
