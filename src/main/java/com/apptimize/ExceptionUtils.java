/*
 * Static helpers with no shared state: a version key, turning a cause chain into plain maps,
 * null-aware comparison, map value casting and counting non-null arguments.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers: the current key, exception formatting, null-safe equality and value casts.
 */
public class ExceptionUtils {
    /**
     * The key that kill-switch lists, cached configs and stored metadata are matched with: the library's version.
     */
    public static String currentKey() {
        return Apptimize.SDK_VERSION;
    }

    /**
     * The exception and its causes as a list of maps: class, message and stack frames.
     */
    public static List<Map<String, Object>> format(Throwable exception) {
        List<Map<String, Object>> chain = new ArrayList<Map<String, Object>>();
        // Stops after ten links, which also ends a cause chain that loops back on itself.
        for (Throwable t = exception; t != null && chain.size() < 10; t = t.getCause()) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("class", t.getClass().getName());
            // The message may be null and is then stored as null.
            entry.put("message", t.getMessage());
            List<String> frames = new ArrayList<String>();
            for (StackTraceElement frame : t.getStackTrace()) {
                frames.add(frame.toString());
            }
            entry.put("stack", frames);
            chain.add(entry);
        }
        return chain;
    }

    public static boolean areEqual(Object a, Object b) {
        // Two nulls are equal; a null and a non-null never are.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Copies the map with String keys, casting each value to the type (ClassCastException if one is not).
     */
    public static <V> Map<String, V> castValues(Map<Object, Object> map, Class<V> type) {
        Map<String, V> result = new HashMap<String, V>();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // Keys pass through String.valueOf, so a null key becomes "null" and keys such as 1
            // and "1" collide, the later entry winning; a null value passes the cast and is kept.
            result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
        }
        return result;
    }

    public static int countNonNull(Object... values) {
        int count = 0;
        // With no arguments the count is 0.
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
