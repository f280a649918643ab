/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao.mailbox.enums;

/** The kind of a sent mail in its delivery status, by the code the source server uses. */
public enum DeliveryMailType {
    UNKNOWN((short) 0);

    private final short value;

    DeliveryMailType(short value) {
        this.value = value;
    }

    /** Fails with IllegalArgumentException for a code no type has. */
    public static DeliveryMailType valueOf(short value) {
        for (DeliveryMailType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("no delivery mail type " + value);
    }
}
