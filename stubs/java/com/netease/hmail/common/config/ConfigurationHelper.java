/*
 * Stand-in for the target mail server's configuration loader (its library cannot be had here):
 * reads an XML file into a tree of ConfigNode.
 */
package com.netease.hmail.common.config;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    public static Configuration loadConfiguration(String path) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(new File(path));
        return new Configuration(ConfigNode.fromElement(doc.getDocumentElement()));
    }
}
