/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account.enums;

public enum AccountType {
    NORMAL_ACCOUNT, MAIL_LIST;

    public int getValue() {
        return ordinal();
    }
}
