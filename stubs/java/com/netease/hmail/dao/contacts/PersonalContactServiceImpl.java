/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.contacts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.PersonalContactService;

import stub.TargetStore;

/** The contacts and groups of an account, in contacts.json of its mailbox folder. */
public class PersonalContactServiceImpl implements PersonalContactService {

    private static class Book {
        List<PersonalContact> contacts;
        List<PersonalGroup> groups;
    }

    private static File file(Long accountId) throws DaoException {
        File dir = TargetStore.mailboxDir(accountId);
        if (!dir.isDirectory()) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "no account " + accountId);
        }
        return new File(dir, "contacts.json");
    }

    private static Book read(Long accountId) throws DaoException {
        try {
            JSONObject json = TargetStore.readObject(file(accountId));
            Book book = new Book();
            book.contacts = json.containsKey("contacts") ? JSON.parseArray(json.getString("contacts"),
                    PersonalContact.class) : new ArrayList<PersonalContact>();
            book.groups = json.containsKey("groups") ? JSON.parseArray(json.getString("groups"), PersonalGroup.class)
                    : new ArrayList<PersonalGroup>();
            return book;
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    private static void write(Long accountId, Book book) throws DaoException {
        JSONObject json = new JSONObject();
        json.put("contacts", book.contacts);
        json.put("groups", book.groups);
        try {
            TargetStore.write(file(accountId), json);
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    /** A group of the same name is returned as it is. */
    @Override
    public PersonalGroup createGroup(Long accountId, String accountName, String description, String name)
            throws DaoException {
        synchronized (TargetStore.class) {
            Book book = read(accountId);
            for (PersonalGroup g : book.groups) {
                if (g.getName().equals(name)) {
                    return g;
                }
            }
            PersonalGroup group = new PersonalGroup();
            try {
                group.setGroupId(TargetStore.nextId("group"));
            } catch (IOException e) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
            }
            group.setName(name);
            book.groups.add(group);
            write(accountId, book);
            return group;
        }
    }

    @Override
    public PersonalContact createContacts(Long accountId, String accountName, Map<String, Object> attrs,
            List<Long> groupIds) throws DaoException {
        synchronized (TargetStore.class) {
            Book book = read(accountId);
            PersonalContact contact = new PersonalContact();
            try {
                contact.setContactId(TargetStore.nextId("contact"));
            } catch (IOException e) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
            }
            contact.setName((String) attrs.get("name"));
            contact.getAttrs().putAll(attrs);
            contact.getAttrs().remove("name");
            if (groupIds != null) {
                contact.getGroupIds().addAll(groupIds);
            }
            book.contacts.add(contact);
            write(accountId, book);
            return contact;
        }
    }

    /** Every contact of the account, with its groups. */
    public List<PersonalContact> getAllContacts(Long accountId, String accountName) throws DaoException {
        return read(accountId).contacts;
    }

    @Override
    public List<PersonalGroup> getAllGroups(Long accountId, String accountName) throws DaoException {
        return read(accountId).groups;
    }

    @Override
    public List<PersonalContact> getContactsWithoutGroupsByAccountId(Long accountId, String accountName)
            throws DaoException {
        List<PersonalContact> result = new ArrayList<PersonalContact>();
        for (PersonalContact c : read(accountId).contacts) {
            if (c.getGroupIds().isEmpty()) {
                result.add(c);
            }
        }
        return result;
    }

    @Override
    public void deleteContacts(Long accountId, String accountName, Long[] contactIds) throws DaoException {
        synchronized (TargetStore.class) {
            Book book = read(accountId);
            List<Long> ids = Arrays.asList(contactIds);
            for (Iterator<PersonalContact> it = book.contacts.iterator(); it.hasNext();) {
                if (ids.contains(it.next().getContactId())) {
                    it.remove();
                }
            }
            write(accountId, book);
        }
    }

    @Override
    public void deleteGroup(Long accountId, String accountName, Long groupId) throws DaoException {
        synchronized (TargetStore.class) {
            Book book = read(accountId);
            for (Iterator<PersonalGroup> it = book.groups.iterator(); it.hasNext();) {
                if (it.next().getGroupId().equals(groupId)) {
                    it.remove();
                }
            }
            for (PersonalContact c : book.contacts) {
                c.getGroupIds().remove(groupId);
            }
            write(accountId, book);
        }
    }

    @Override
    public void destroyAllContacts(Long accountId, String accountName) throws DaoException {
        synchronized (TargetStore.class) {
            Book book = read(accountId);
            book.contacts.clear();
            write(accountId, book);
        }
    }

    /** The groups every account has, from systemgroups.json at the store's root (none without it). */
    public List<PersonalSystemGroup> getAllPersonalSystemGroup() throws DaoException {
        File f = new File(TargetStore.root(), "systemgroups.json");
        try {
            return f.exists() ? JSON.parseArray(TargetStore.read(f), PersonalSystemGroup.class)
                    : new ArrayList<PersonalSystemGroup>();
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    /** Creates a group for each name (createGroup: an existing one is returned as it is). */
    public List<PersonalGroup> createGroupsForMigrate(Long accountId, String accountName, List<String> names)
            throws DaoException {
        List<PersonalGroup> groups = new ArrayList<PersonalGroup>();
        for (String name : names) {
            groups.add(createGroup(accountId, accountName, null, name));
        }
        return groups;
    }
}
