/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.List;
import java.util.Map;

import com.netease.hmail.dao.contacts.PersonalContact;
import com.netease.hmail.dao.contacts.PersonalGroup;

public interface PersonalContactService {
    PersonalGroup createGroup(Long accountId, String accountName, String description, String name)
            throws DaoException;

    PersonalContact createContacts(Long accountId, String accountName, Map<String, Object> attrs, List<Long> groupIds)
            throws DaoException;

    List<PersonalGroup> getAllGroups(Long accountId, String accountName) throws DaoException;

    List<PersonalContact> getContactsWithoutGroupsByAccountId(Long accountId, String accountName) throws DaoException;

    void deleteContacts(Long accountId, String accountName, Long[] contactIds) throws DaoException;

    void deleteGroup(Long accountId, String accountName, Long groupId) throws DaoException;

    /** Removes every contact of the account; the groups stay. */
    void destroyAllContacts(Long accountId, String accountName) throws DaoException;
}
