/*
 * Stand-in for the target mail server's loaded configuration (its library cannot be had here).
 */
package com.netease.hmail.common.config;

public class Configuration {
    private final ConfigNode root;

    public Configuration(ConfigNode root) {
        this.root = root;
    }

    public ConfigNode getRootNode() {
        return root;
    }
}
