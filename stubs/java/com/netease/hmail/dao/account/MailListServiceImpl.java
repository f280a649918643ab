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

/** Mail lists: the members of a MAIL_LIST account (accounts/<address>.json members). */
public class MailListServiceImpl {
    /** Replaces the list's members with those addresses; domainId must be the list's. */
    public void replaceAllMembersForMigrate(Long listId, Long domainId, Set<String> members) throws DaoException {
        synchronized (TargetStore.class) {
            try {
                File f = TargetStore.accountFile(listId);
                JSONObject list = TargetStore.readObject(f);
                if (!domainId.equals(list.getLong("domainId"))) {
                    throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, "mail list " + listId
                            + " is not of domain " + domainId);
                }
                list.put("members", new TreeSet<String>(members));
                TargetStore.write(f, list);
            } catch (IOException e) {
                throw new DaoException(ErrorCode.BUSINESS_UNDEFINED_ERROR, e.toString());
            }
        }
    }
}
