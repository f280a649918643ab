/*
 * Stand-in for the target mail server's configuration node (its library cannot be had here).
 * A node is an XML element: its name, attributes, trimmed text value and child elements. Paths
 * are dotted child names relative to this node, e.g. "books.book".
 */
package com.netease.hmail.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigNode {
    private final String name;
    private final String value;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<ConfigNode> children = new ArrayList<ConfigNode>();

    public ConfigNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    static ConfigNode fromElement(Element e) {
        StringBuilder text = new StringBuilder();
        List<ConfigNode> kids = new ArrayList<ConfigNode>();
        NodeList list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                kids.add(fromElement((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        ConfigNode node = new ConfigNode(e.getTagName(), text.toString().trim());
        node.children.addAll(kids);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return node;
    }

    public Object getValue() {
        return value;
    }

    public String getAttribute(String attr) {
        return attributes.get(attr);
    }

    public ConfigNode getChild(String path) {
        List<ConfigNode> list = getChildList(path);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every node at the end of the dotted path, in document order. */
    public List<ConfigNode> getChildList(String path) {
        List<ConfigNode> current = new ArrayList<ConfigNode>();
        current.add(this);
        for (String part : path.split("\\.")) {
            List<ConfigNode> next = new ArrayList<ConfigNode>();
            for (ConfigNode node : current) {
                for (ConfigNode child : node.children) {
                    if (child.name.equals(part)) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    public String getString(String path) {
        ConfigNode node = getChild(path);
        return node == null ? null : node.value;
    }

    public String getString(String path, String defaultValue) {
        String s = getString(path);
        return s == null ? defaultValue : s;
    }

    public String getNonEmptyString(String path, String defaultValue) {
        String s = getString(path);
        return s == null || s.isEmpty() ? defaultValue : s;
    }

    /** The values of every node at the path, or null when there is none. */
    public String[] getStringArray(String path) {
        List<ConfigNode> list = getChildList(path);
        if (list.isEmpty()) {
            return null;
        }
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).value;
        }
        return result;
    }

    public Integer getInteger(String path) {
        String s = getNonEmptyString(path, null);
        return s == null ? null : Integer.valueOf(s);
    }

    public int getInteger(String path, int defaultValue) {
        Integer i = getInteger(path);
        return i == null ? defaultValue : i;
    }

    public double getDouble(String path, double defaultValue) {
        String s = getNonEmptyString(path, null);
        return s == null ? defaultValue : Double.parseDouble(s);
    }

    public Boolean getBoolean(String path) {
        String s = getNonEmptyString(path, null);
        return s == null ? null : Boolean.valueOf(s);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        Boolean b = getBoolean(path);
        return b == null ? defaultValue : b;
    }
}
