/*
 * Stand-in for the target mail server's delivery settings (its library cannot be had here): the
 * XML file of system property stub.deliver.config, default conf/mailmigrate.xml.
 */
package com.netease.hmail.server.delivery;

import java.io.File;

import com.netease.hmail.common.config.ConfigNode;
import com.netease.hmail.common.config.ConfigurationHelper;

public final class GlobalDeliverConfig {
    private static final GlobalDeliverConfig INSTANCE = new GlobalDeliverConfig();

    private GlobalDeliverConfig() {
    }

    public static GlobalDeliverConfig getInstance() {
        return INSTANCE;
    }

    /** The root node of the delivery settings (mailbox-capacity-notifiers, ...), or null without a file. */
    public ConfigNode getMailtesNode() {
        String path = System.getProperty("stub.deliver.config", "conf/mailmigrate.xml");
        try {
            return new File(path).exists() ? ConfigurationHelper.loadConfiguration(path).getRootNode() : null;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
