/*
 * Keeps two maps keyed by variant id under the object's lock: the last participation index and the
 * time it was recorded. recordParticipation writes both together and update prunes both to the
 * enabled ids, so the two maps always hold the same keys.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** When the user first took part in each variant, per participation index. */
public class HistoryTracker {
    private final Map<Long, Long> times = new HashMap<>();
    private final Map<Long, Integer> indexes = new HashMap<>();

    // forgets the variants that are no longer enabled
    synchronized void update(ConfigSnapshot config) {
        times.keySet().retainAll(config.getEnabledIds());
        indexes.keySet().retainAll(config.getEnabledIds());
    }

    synchronized Map<Long, Long> getParticipationTimes() {
        // Returns a copy, so callers can iterate it without holding the tracker's lock.
        return new HashMap<>(times);
    }

    synchronized boolean getParticipation(long variantId) {
        return times.containsKey(variantId);
    }

    // true when this is the user's first participation in the variant (or in a new index of it)
    synchronized boolean recordParticipation(long variantId, int index) {
        Integer known = indexes.get(variantId);
        // Example: with index 2 stored, a call with index 2 returns false and keeps the old time,
        // while index 3 replaces both entries and returns true.
        if (known != null && known == index) {
            return false;
        }
        indexes.put(variantId, index);
        times.put(variantId, System.currentTimeMillis());
        return true;
    }
}
