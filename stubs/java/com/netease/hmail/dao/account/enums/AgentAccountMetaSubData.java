/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.account.enums;

/** The names of an agent account's meta data entries. */
public enum AgentAccountMetaSubData {
    AGENT_TYPE("agentType"), POP_LIMIT_DAYS("popLimitDays"), IMAP_LAST_UID("imapLastUid");

    private final String name;

    AgentAccountMetaSubData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
