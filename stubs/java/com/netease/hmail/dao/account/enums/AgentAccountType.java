/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account.enums;

/** The protocol an agent account fetches with, kept in its meta data. */
public enum AgentAccountType {
    POP3(1), IMAP(2);

    private final int value;

    AgentAccountType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
