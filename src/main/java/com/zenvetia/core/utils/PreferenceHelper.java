/*
 * A process-wide key-value map reached through the single instance.
 */
package com.zenvetia.core.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values kept for the life of the process (a pending reply, a callback name); nothing is written
 * to disk.
 */
public class PreferenceHelper {
    private static final PreferenceHelper instance = new PreferenceHelper();
    /**
     * Synchronized, so single put and get calls from different threads don't interfere.
     */
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public static PreferenceHelper getInstance() {
        return instance;
    }

    /**
     * A second put with the same key replaces the first value; putString is the same call.
     */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
