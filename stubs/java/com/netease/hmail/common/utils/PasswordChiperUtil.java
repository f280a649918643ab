/*
 * Stand-in for the target mail server's password cipher (it cannot be had here): AES under a
 * stand-in key, Base64 text.
 */
package com.netease.hmail.common.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class PasswordChiperUtil {
    private static final byte[] KEY = "stand-in-key-16b".getBytes();

    private PasswordChiperUtil() {
    }

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.encodeBase64String(cipher.doFinal(plain.getBytes("UTF-8")));
    }
}
