/*
 * Stand-in for the target mail server's web library (it cannot be had here): quiet closing of
 * streams.
 */
package com.netease.hmail.web.common.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
