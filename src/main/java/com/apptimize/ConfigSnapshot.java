/*
 * Holder of the results of applying a config. It stores the maps, sets and list it is given
 * without copying them, so any later change by the creator shows through the getters.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// The outcome of applying a config: the values in force, their experiments, enabled ids, keys and payloads
public class ConfigSnapshot {
    private final UserProfile profile;
    private final Map<String, StoredValue> activeValues;
    private final Map<String, StoredValue> inactiveValues;
    private final Map<String, Long> experimentIds;
    private final Set<Long> enabledIds;
    private final Set<String> keys;
    private final List<BuildInfo> summaries;

    /**
     * Every argument is stored as is, with no null checks, so a null collection reaches callers as
     * null.
     */
    public ConfigSnapshot(UserProfile profile, Map<String, StoredValue> activeValues, Map<String, StoredValue> inactiveValues, Map<String, Long> experimentIds, Set<Long> enabledIds, Set<String> keys, List<BuildInfo> summaries) {
        this.profile = profile;
        this.activeValues = activeValues;
        this.inactiveValues = inactiveValues;
        this.experimentIds = experimentIds;
        this.enabledIds = enabledIds;
        this.keys = keys;
        this.summaries = summaries;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public Map<String, StoredValue> getActiveValues() {
        return activeValues;
    }

    public Map<String, StoredValue> getInactiveValues() {
        return inactiveValues;
    }

    // Variant id of each value name
    public Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    public Set<Long> getEnabledIds() {
        return enabledIds;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public List<BuildInfo> getSummaries() {
        return summaries;
    }
}
