package com.netease.hmail.server.migrate.cm.data;

import java.util.Map;

/**
 * A signature of the source account: its name, content, whether the content is HTML and whether
 * it is the default one.
 */
public class CMDataSignature {
    private String name;
    private String content;
    private boolean html;
    private boolean isDefault;

    /** Missing flags read as false. */
    public void readFromApiMap(Map<String, Object> map) {
        name = (String) map.get("name");
        content = (String) map.get("content");
        html = Boolean.TRUE.equals(map.get("isHtml"));
        isDefault = Boolean.TRUE.equals(map.get("isDefault"));
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public boolean isHtml() {
        return html;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
