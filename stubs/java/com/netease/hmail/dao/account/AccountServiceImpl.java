/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.io.IOException;

import com.netease.hmail.dao.AccountService;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;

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
    public Account getMainAccount(String address) throws DaoException {
        Account account = getAccount(address);
        if (account == null || account.getId().equals(account.getMainAccountId())) {
            return account;
        }
        throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, address + " is not a main account");
    }
}
