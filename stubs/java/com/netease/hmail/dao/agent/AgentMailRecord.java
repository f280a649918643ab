/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.agent;

/** Names the agent account whose fetched mails are written. */
public class AgentMailRecord {
    private final Long mailboxId;
    private final Long agentId;

    public AgentMailRecord(Long mailboxId, Long agentId) {
        this.mailboxId = mailboxId;
        this.agentId = agentId;
    }

    public Long getMailboxId() {
        return mailboxId;
    }

    public Long getAgentId() {
        return agentId;
    }
}
