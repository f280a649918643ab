/*
 * Stand-in for the target mail server's web library (it cannot be had here): the result codes
 * the code compares RPC answers with.
 */
package com.netease.hmail.web.common;

public final class RetCode {
    /** The object asked for does not exist. */
    public static final String FA_ID_NOT_FOUND = "FA_ID_NOT_FOUND";

    private RetCode() {
    }
}
