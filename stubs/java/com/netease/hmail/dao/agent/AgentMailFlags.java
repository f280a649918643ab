/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.agent;

/** The bits kept for a fetched mail's uid. */
public class AgentMailFlags {
    private static final long MIGRATE_CM_MAIL = 1;
    private long value;

    /** The uid was taken over from the source server, not fetched by the target. */
    public void setMigrateCMMail(boolean on) {
        value = on ? value | MIGRATE_CM_MAIL : value & ~MIGRATE_CM_MAIL;
    }

    public long getFlagsValue() {
        return value;
    }
}
