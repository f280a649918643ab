/*
 * Stand-in for the target mail server's string helper (its library cannot be had here).
 * Only the members the migration code calls.
 */
package com.netease.hmail.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public final class StringUtils {
    public static final String EMPTY = "";
    public static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
    public static final Charset CHARSET_GBK = Charset.forName("GBK");
    public static final Charset CHARSET_ISO_8859_1 = Charset.forName("ISO-8859-1");

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String trimToEmpty(String s) {
        return s == null ? EMPTY : s.trim();
    }

    /** The first len characters of s (s itself when shorter or null). */
    public static String left(String s, int len) {
        if (s == null || s.length() <= len) {
            return s;
        }
        return s.substring(0, Math.max(0, len));
    }

    /** Removes every occurrence of c at both ends of s. */
    public static String trimCharacter(String s, char c) {
        if (s == null) {
            return null;
        }
        int begin = 0;
        int end = s.length();
        while (begin < end && s.charAt(begin) == c) {
            begin++;
        }
        while (end > begin && s.charAt(end - 1) == c) {
            end--;
        }
        return s.substring(begin, end);
    }

    /** Removes control and white-space characters everywhere in s. */
    public static String stripControlAndWhiteSpaceChars(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isISOControl(c) && !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** UTF-8 when the bytes are well-formed UTF-8, otherwise the named default charset. */
    public static Charset guessCharset(byte[] bytes, int offset, int length, String defaultCharset) {
        try {
            CHARSET_UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes, offset, length));
            return CHARSET_UTF8;
        } catch (CharacterCodingException e) {
            return Charset.forName(defaultCharset);
        }
    }
}
