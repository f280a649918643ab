/*
 * Stand-in for the target mail server's data-layer entry point (its library cannot be had here).
 */
package com.netease.hmail.dao;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    /** Nothing to open yet: the stand-in keeps no connections. */
    public static void initialize() {
    }
}
