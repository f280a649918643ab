/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account.enums;

/** What a mail rule belongs to: a mailbox's rule (rules.json of the mailbox). */
public enum RuleType {
    RULE_MAILBOX(1);

    private final int value;

    RuleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
