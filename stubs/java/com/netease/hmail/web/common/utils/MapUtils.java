/*
 * Stand-in for the target mail server's web utility library (it cannot be had here): typed reads
 * from a map of API values.
 */
package com.netease.hmail.web.common.utils;

import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    @SuppressWarnings("rawtypes")
    public static Map getMap(Map map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof Map ? (Map) v : null;
    }

    @SuppressWarnings("rawtypes")
    public static Boolean getBool(Map map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    @SuppressWarnings("rawtypes")
    public static String getString(Map map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? null : v.toString();
    }
}
