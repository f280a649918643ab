/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.agent;

/** A mail an agent account has fetched: its uid on the remote server and its bits. */
public class AgentMail {
    private final String uid;
    private final long flagsValue;

    public AgentMail(String uid, long flagsValue) {
        this.uid = uid;
        this.flagsValue = flagsValue;
    }
}
