package com.netease.hmail.server.migrate;

/**
 * A migration step found the source or target in a state it cannot go on from.
 */
public class MigrateException extends Exception {
    private static final long serialVersionUID = 1L;

    public MigrateException(String message) {
        super(message);
    }
}
