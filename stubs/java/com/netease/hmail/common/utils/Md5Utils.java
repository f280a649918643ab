/*
 * Stand-in for the target mail server's string helpers (their library cannot be had here):
 * the MD5 digest helper the delivery-history migration uses for delivery uids.
 */
package com.netease.hmail.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

public final class Md5Utils {
    private Md5Utils() {
    }

    /** The high-order half (first 8 bytes) of the UTF-8 text's MD5, as 16 hex digits. */
    public static String md5HighOrder(String text) {
        return DigestUtils.md5Hex(text == null ? "" : text).substring(0, 16);
    }
}
