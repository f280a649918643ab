/*
 * Stand-in for the target mail server's utility library (it cannot be had here), handing on to
 * commons-codec.
 */
package com.netease.hmail.common.utils;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String text) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(text);
    }
}
