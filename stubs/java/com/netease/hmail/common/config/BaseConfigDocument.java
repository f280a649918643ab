/*
 * Stand-in for the target mail server's configuration library (it cannot be had here): the
 * target's home folder, where its host scripts lie under bin/. The stand-in's home is stubs/
 * (system property stub.hmail.home).
 */
package com.netease.hmail.common.config;

public final class BaseConfigDocument {
    private BaseConfigDocument() {
    }

    public static String getSystemHmailHome() {
        return System.getProperty("stub.hmail.home", "stubs");
    }
}
