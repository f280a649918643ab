/*
 * Stand-in for the target mail server's web utility library (it cannot be had here): the date
 * parsing that utils.XmlParser uses for the <date> values of the source's XML API.
 */
package com.netease.hmail.web.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "yyyyMMdd"};

    private DateTimeUtils() {
    }

    /** The date of the first pattern that reads the whole text, in the local time zone; null if none does. */
    public static Date smartParseString(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = df.parse(text.trim(), pos);
            if (date != null && pos.getIndex() == text.trim().length()) {
                return date;
            }
        }
        return null;
    }
}
