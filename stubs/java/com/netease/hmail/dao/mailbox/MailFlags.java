/*
 * Stand-in for the target mail server's data layer (its library cannot be had here): reads the
 * sending-state bits of a mail's flag word.
 */
package com.netease.hmail.dao.mailbox;

public class MailFlags {
    private final long value;

    public MailFlags(long value) {
        this.value = value;
    }

    public boolean isScheduleDelivery() {
        return (value & 0x2L) != 0;
    }

    public boolean isRcptQueued() {
        return (value & 0x8000L) != 0;
    }

    public boolean isRcptSucceed() {
        return (value & 0x10000L) != 0;
    }

    public boolean isRcptFailed() {
        return (value & 0x20000L) != 0;
    }
}
