/*
 * Stand-in for the target mail server's MIME parser (its library cannot be had here); the parsing
 * itself is handed on to javax.mail. Only the members the migration code calls.
 */
package com.netease.hmail.common.parser;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(Throwable cause) {
        super(cause);
    }
}
