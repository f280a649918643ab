/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.OrganizationService;
import com.netease.hmail.dao.account.enums.AccountStatus;
import com.netease.hmail.dao.account.enums.AccountType;
import com.netease.hmail.dao.account.enums.DomainStatus;
import com.netease.hmail.dao.account.enums.OrganizationStatus;

import stub.TargetStore;

/**
 * Organizations in orgs.json (org id to organization); the accounts it changes are the files
 * accounts/<address>.json, where it sets status (an AccountStatus name), extraMailboxSizeLimit and
 * mailListRight, and writes mail lists (accountType MAIL_LIST, domainId, cosId, members).
 */
public class OrganizationServiceImpl implements OrganizationService {

    private static DaoException fail(Exception e) {
        return new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
    }

    private static File orgsFile() {
        return new File(TargetStore.root(), "orgs.json");
    }

    private static JSONObject orgs() throws DaoException {
        try {
            return TargetStore.readObject(orgsFile());
        } catch (IOException e) {
            throw fail(e);
        }
    }

    private static void write(File f, Object value) throws DaoException {
        try {
            TargetStore.write(f, value);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** The file of the account with that id. */
    private static File accountFile(Long accountId) throws DaoException {
        File[] files = new File(TargetStore.root(), "accounts").listFiles();
        try {
            for (int i = 0; files != null && i < files.length; i++) {
                if (accountId.equals(TargetStore.readObject(files[i]).getLong("id"))) {
                    return files[i];
                }
            }
        } catch (IOException e) {
            throw fail(e);
        }
        throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "no account " + accountId);
    }

    private static void updateAccount(Long accountId, String key, Object value) throws DaoException {
        synchronized (TargetStore.class) {
            File f = accountFile(accountId);
            try {
                JSONObject account = TargetStore.readObject(f);
                account.put(key, value);
                TargetStore.write(f, account);
            } catch (IOException e) {
                throw fail(e);
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    @Override
    public Organization getOrganization(String externalId, boolean includeDisabled) throws DaoException {
        for (Object value : orgs().values()) {
            Organization org = JSON.toJavaObject((JSONObject) value, Organization.class);
            if (externalId.equals(org.getExternalId())
                    && (includeDisabled || org.getStatus() != OrganizationStatus.DISABLED)) {
                return org;
            }
        }
        return null;
    }

    /** The external id must be free; creatorId (who creates it) is not kept. */
    @Override
    public Organization createOrganization(Organization org, Long creatorId) throws DaoException {
        synchronized (TargetStore.class) {
            if (getOrganization(org.getExternalId(), true) != null) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "organization exists: " + org.getExternalId());
            }
            JSONObject orgs = orgs();
            try {
                org.setOrgId(TargetStore.nextId("org"));
            } catch (IOException e) {
                throw fail(e);
            }
            orgs.put(String.valueOf(org.getOrgId()),
                    JSON.parse(JSON.toJSONString(org, SerializerFeature.WriteNonStringKeyAsString)));
            write(orgsFile(), orgs);
            return org;
        }
    }

    @Override
    public void addDomain(Long orgId, Long domainId) throws DaoException {
        synchronized (TargetStore.class) {
            if (!orgs().containsKey(String.valueOf(orgId))) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "no organization " + orgId);
            }
            Domain domain = domain(domainId);
            domain.setOrgId(orgId);
            domain.setStatus(DomainStatus.NORMAL);
            DomainServiceImpl.save(domain);
        }
    }

    private static Domain domain(Long domainId) throws DaoException {
        for (Domain d : DomainServiceImpl.all()) {
            if (d.getId().equals(domainId)) {
                return d;
            }
        }
        throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "no domain " + domainId);
    }

    @Override
    public void removeAccount(Long accountId) throws DaoException {
        synchronized (TargetStore.class) {
            File f = accountFile(accountId);
            try {
                if (accountId.equals(TargetStore.readObject(f).getLong("mainAccountId"))) {
                    delete(TargetStore.mailboxDir(accountId));
                }
            } catch (IOException e) {
                throw fail(e);
            }
            f.delete();
        }
    }

    /** The organization's accounts are those of its orgId or at one of its domains. */
    @Override
    public void destroyOrganiztion(Long orgId) throws DaoException {
        synchronized (TargetStore.class) {
            JSONObject orgs = orgs();
            if (orgs.remove(String.valueOf(orgId)) == null) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "no organization " + orgId);
            }
            Set<String> domains = new TreeSet<String>();
            for (Domain d : DomainServiceImpl.all()) {
                if (orgId.equals(d.getOrgId())) {
                    domains.add(d.getName());
                    DomainServiceImpl.file(d.getName()).delete();
                }
            }
            File[] files = new File(TargetStore.root(), "accounts").listFiles();
            try {
                for (int i = 0; files != null && i < files.length; i++) {
                    JSONObject account = TargetStore.readObject(files[i]);
                    String name = account.getString("name");
                    if (orgId.equals(account.getLong("orgId"))
                            || domains.contains(name.substring(name.indexOf('@') + 1))) {
                        removeAccount(account.getLong("id"));
                    }
                }
            } catch (IOException e) {
                throw fail(e);
            }
            write(orgsFile(), orgs);
        }
    }

    @Override
    public void activeAccount(Long accountId) throws DaoException {
        updateAccount(accountId, "status", AccountStatus.NORMAL.name());
    }

    @Override
    public void disableAccount(Long accountId) throws DaoException {
        updateAccount(accountId, "status", AccountStatus.DISABLED.name());
    }

    @Override
    public void updateAccountAssistAttribute(Long accountId, AccountAssistAttrSet attrs) throws DaoException {
        if (attrs.getExtraMailboxSizeLimit() != null) {
            updateAccount(accountId, "extraMailboxSizeLimit", attrs.getExtraMailboxSizeLimit());
        }
        if (attrs.getMailListRight() != null) {
            updateAccount(accountId, "mailListRight", attrs.getMailListRight());
        }
    }

    /** A mail list account <name>@<domain> with those member addresses; it has no mailbox. */
    public Account createMailListForMigrate(Long orgId, Long cosId, Long domainId, String name,
            AccountAssistAttrSet attrs, Set<String> members) throws DaoException {
        synchronized (TargetStore.class) {
            String address = (name + "@" + domain(domainId).getName()).toLowerCase();
            File f = TargetStore.accountFile(address);
            if (f.exists()) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "account exists: " + address);
            }
            JSONObject account = new JSONObject();
            try {
                account.put("id", TargetStore.nextId("account"));
            } catch (IOException e) {
                throw fail(e);
            }
            account.put("mainAccountId", account.get("id"));
            account.put("orgId", orgId);
            account.put("domainId", domainId);
            account.put("cosId", cosId);
            account.put("name", address);
            account.put("accountType", AccountType.MAIL_LIST.name());
            account.put("status", AccountStatus.NORMAL.name());
            account.put("members", new TreeSet<String>(members));
            write(f, account);
            updateAccountAssistAttribute(account.getLong("id"), attrs);
            return JSON.toJavaObject(account, Account.class);
        }
    }
}
