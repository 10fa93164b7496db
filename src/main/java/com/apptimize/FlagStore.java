/*
 * update evaluates every definition into a fresh map and swaps it in, so flags missing from the
 * new definitions disappear and readers never see a half-built map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The feature flags of the running config: a flag is on when all its rules hold for the user. */
public class FlagStore {
    private Map<String, Boolean> flags = new HashMap<>();

    synchronized void update(Map<String, List<TargetingRule>> definitions, EvaluationContext context) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map.Entry<String, List<TargetingRule>> entry : definitions.entrySet()) {
            result.put(entry.getKey(), Loader.allApply(entry.getValue(), context));
        }
        flags = result;
    }

    synchronized Map<String, Boolean> copyFlags() {
        return new HashMap<>(flags);
    }

    /**
     * Returns the shared map itself; copyFlags gives a copy the caller may change.
     */
    synchronized Map<String, Boolean> getFlags() {
        return flags;
    }
}
