/*
 * Keeps three independent per-StoreType stores behind the object's lock: a counter, an enabled
 * flag and the last payload. report and post log the detail, bump the counter and replace the
 * stored payload in two separate locked steps, so a reader can see the new count before the new
 * payload.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects the library's error reports, counters, enabled features and diagnostic values by StoreType.
 */
public class ErrorReporter {
    static final String TAG = ErrorReporter.class.getSimpleName();

    private final Map<StoreType, Integer> counts = new EnumMap<StoreType, Integer>(StoreType.class);
    private final Set<StoreType> enabled = EnumSet.noneOf(StoreType.class);
    private final Map<StoreType, Map<String, ?>> values = new EnumMap<StoreType, Map<String, ?>>(StoreType.class);

    /**
     * Reports an error: an exception is stored as an ExceptionInfoMap, a map as it is, anything else as a DescriptionMap.
     */
    public void report(StoreType type, Object details) {
        // Only Exception subclasses get the exception wrapper; other Throwables and null fall
        // through to a DescriptionMap of String.valueOf, so null is stored as the text "null".
        Map<String, ?> payload;
        if (details instanceof Exception) {
            payload = new ExceptionInfoMap(this, (Exception) details);
        } else if (details instanceof Map) {
            payload = (Map<String, ?>) details;
        } else {
            payload = new DescriptionMap(this, String.valueOf(details));
        }
        Logger.logWarning(TAG, type + " " + details);
        record(type);
        put(type, payload);
    }

    /**
     * A missing count starts at 1: two calls on a fresh type leave getCount at 2.
     */
    public synchronized void record(StoreType type) {
        Integer count = counts.get(type);
        counts.put(type, count == null ? 1 : count + 1);
    }

    public synchronized void enable(StoreType type) {
        enabled.add(type);
    }

    public synchronized void put(StoreType type, Map<String, ?> value) {
        // Stores a copy, so later changes to the caller's map do not reach the stored value; get
        // returns that stored copy directly.
        values.put(type, new HashMap<String, Object>(value));
    }

    /**
     * Posts a report from another component: counted and kept like an error report.
     */
    public void post(StoreType type, Map<String, ?> value) {
        report(type, value);
    }

    public synchronized void remove(StoreType type) {
        values.remove(type);
    }

    /**
     * A type never recorded reads as 0 rather than null.
     */
    public synchronized int getCount(StoreType type) {
        Integer count = counts.get(type);
        return count == null ? 0 : count;
    }

    public synchronized boolean isEnabled(StoreType type) {
        return enabled.contains(type);
    }

    public synchronized Map<String, ?> get(StoreType type) {
        return values.get(type);
    }
}
