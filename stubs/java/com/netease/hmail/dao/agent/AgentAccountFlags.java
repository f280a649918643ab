/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.agent;

/** An agent account's switches as bits. */
public class AgentAccountFlags {
    private static final long AUTH = 1, AUTO_FILTER = 2, AUTO_RECEIVE = 4, BACKUP = 8, SEND = 16, SSL = 32;
    private long value;

    private void set(long bit, boolean on) {
        value = on ? value | bit : value & ~bit;
    }

    public void setEnableAuthFlag(boolean on) {
        set(AUTH, on);
    }

    public void setEnableAutoFilter(boolean on) {
        set(AUTO_FILTER, on);
    }

    public void setEnableAutoReceive(boolean on) {
        set(AUTO_RECEIVE, on);
    }

    /** Leave the fetched mails on the remote server. */
    public void setEnableBackupFlag(boolean on) {
        set(BACKUP, on);
    }

    public void setEnableSendFlag(boolean on) {
        set(SEND, on);
    }

    public void setEnableSsl(boolean on) {
        set(SSL, on);
    }

    public long getFlagsValue() {
        return value;
    }
}
