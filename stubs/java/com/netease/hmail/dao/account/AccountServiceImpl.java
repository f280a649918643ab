/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import com.netease.hmail.dao.AccountService;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;
import com.netease.hmail.dao.account.enums.AccountStatus;

import stub.MailboxFile;
import stub.TargetStore;

public class AccountServiceImpl implements AccountService {
    @Override
    public Account getAccount(String address) throws DaoException {
        try {
            return TargetStore.account(address);
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    @Override
    public Account getAccount(String address, boolean includeDisabled) throws DaoException {
        try {
            Account account = TargetStore.account(address);
            return account == null || includeDisabled || !"DISABLED".equals(
                    TargetStore.readObject(TargetStore.accountFile(address)).getString("status")) ? account : null;
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }

    @Override
    public Account getMainAccount(String address) throws DaoException {
        Account account = getAccount(address);
        if (account == null || account.getId().equals(account.getMainAccountId())) {
            return account;
        }
        throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, address + " is not a main account");
    }

    @Override
    public List<Account> findListByDomainIds(List<Long> domainIds, Object type, AccountStatus status, Object last)
            throws DaoException {
        List<Account> result = new ArrayList<Account>();
        File[] files = new File(TargetStore.root(), "accounts").listFiles();
        try {
            for (File f : files == null ? new File[0] : files) {
                JSONObject account = TargetStore.readObject(f);
                String name = account.getString("name");
                Domain domain = DomainServiceImpl.read(DomainServiceImpl.file(name.substring(name.indexOf('@') + 1)));
                String s = account.getString("status");
                if (domain != null && domainIds.contains(domain.getId())
                        && (status == null || status.name().equals(s == null ? AccountStatus.NORMAL.name() : s))) {
                    result.add(account.toJavaObject(Account.class));
                }
            }
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
        return result;
    }

    /** Sets the account's field to value, or merges value (a map) into it, and writes the account file. */
    @SuppressWarnings("unchecked")
    private static void updateAccount(Long accountId, String field, Object value, boolean merge) throws DaoException {
        synchronized (TargetStore.class) {
            try {
                File f = TargetStore.accountFile(accountId);
                JSONObject account = TargetStore.readObject(f);
                if (merge) {
                    JSONObject values = account.getJSONObject(field);
                    if (values == null) {
                        values = new JSONObject(true);
                        account.put(field, values);
                    }
                    values.putAll((Map<String, ?>) value);
                } else {
                    account.put(field, value);
                }
                TargetStore.write(f, account);
            } catch (IOException e) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
            }
        }
    }

    public void updateOverrideParams(Long accountId, Map<String, Object> params) throws DaoException {
        updateAccount(accountId, "overrideParams", params, true);
    }

    public void updateAccountExpireTime(Long accountId, long expireTime) throws DaoException {
        updateAccount(accountId, "expireTime", expireTime, false);
    }

    /** Signatures are kept in the mailbox's signatures.json. */
    public void destroyAllSignatures(Long mailboxId) throws DaoException {
        MailboxFile.write(mailboxId, "signatures.json", new ArrayList<Signature>());
    }

    /** Adds the signatures with new ids; returns them in the same order. */
    public List<Signature> createSignatureForMigrate(Long mailboxId, List<Signature> signatures) throws DaoException {
        synchronized (TargetStore.class) {
            List<Signature> all = MailboxFile.list(mailboxId, "signatures.json", Signature.class);
            for (Signature s : signatures) {
                s.setId(MailboxFile.nextId("signature"));
                s.setMailboxId(mailboxId);
                all.add(s);
            }
            MailboxFile.write(mailboxId, "signatures.json", all);
            return signatures;
        }
    }

    /**
     * The signatures of the account with that id: those of its main account's mailbox, where
     * createSignatureForMigrate keeps them (a main account's id is its mailbox id).
     */
    public List<Signature> getSignatures(Long accountId) throws DaoException {
        try {
            Long mailboxId = TargetStore.readObject(TargetStore.accountFile(accountId)).getLong("mainAccountId");
            return MailboxFile.list(mailboxId, "signatures.json", Signature.class);
        } catch (IOException e) {
            throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
        }
    }
}
