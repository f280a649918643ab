/*
 * Stand-in for the target mail server's cache library (it cannot be had here): an in-process cache
 * whose entries expire after the given milliseconds (never when null).
 */
package com.netease.hmail.dao.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.netease.hmail.common.config.ConfigNode;

public final class CacheHelper {
    private CacheHelper() {
    }

    public static ILocalService createIsolatedCache(String name, ConfigNode config, boolean shared) {
        final Map<Object, Object[]> entries = new ConcurrentHashMap<Object, Object[]>();
        return new ILocalService() {
            public Object get(Object key) {
                Object[] e = entries.get(key);
                if (e == null || (e[1] != null && (Long) e[1] < System.currentTimeMillis())) {
                    return null;
                }
                return e[0];
            }

            public void set(Object key, Object value, Long expireMillis) {
                Long until = expireMillis == null ? null : System.currentTimeMillis() + expireMillis;
                entries.put(key, new Object[] {value, until});
            }
        };
    }
}
