/*
 * Turns the history tracker's participation times into a list of small maps that targeting rules
 * can read.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The participation history offered to targeting rules. */
public class StoreRegistry {
    private final HistoryTracker history;

    public StoreRegistry(HistoryTracker history) {
        this.history = history;
    }

    List<Map<String, Object>> getHistory() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Each variant id to time entry becomes a fresh two-key map: an entry 12 to 1000 gives
        // variantId 12 and time 1000. An empty history gives an empty list.
        for (Map.Entry<Long, Long> entry : history.getParticipationTimes().entrySet()) {
            Map<String, Object> item = new HashMap<>();
            item.put("variantId", entry.getKey());
            item.put("time", entry.getValue());
            result.add(item);
        }
        return result;
    }
}
