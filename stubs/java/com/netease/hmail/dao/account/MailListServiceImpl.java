/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;
import com.netease.hmail.dao.DaoException;
import com.netease.hmail.dao.ErrorCode;

import stub.TargetStore;

/** Mail lists: accounts/<address>.json of accountType MAIL_LIST, their member addresses in "members". */
public class MailListServiceImpl {

    /** Replaces the members of the mail list with that id, which must be at that domain. */
    public void replaceAllMembersForMigrate(Long accountId, Long domainId, Set<String> members) throws DaoException {
        synchronized (TargetStore.class) {
            try {
                File f = TargetStore.accountFile(accountId);
                JSONObject list = TargetStore.readObject(f);
                if (!"MAIL_LIST".equals(list.getString("accountType")) || !domainId.equals(list.getLong("domainId"))) {
                    throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "no mail list " + accountId + " at domain " + domainId);
                }
                list.put("members", new TreeSet<String>(members));
                TargetStore.write(f, list);
            } catch (IOException e) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
            }
        }
    }
}
