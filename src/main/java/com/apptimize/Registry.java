/*
 * Guards the current MatchState and the preview list with the object's lock, and setChanges
 * replaces the whole state in one step. record forwards non-empty event names to the manager as
 * VIEW events with an empty attribute map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Holds the matching state above every root, and records the events of matched views. */
class Registry {
    final VisualChangeManager tracker;
    private MatchState state = MatchState.empty();
    private List<BuildInfo> preview = Collections.emptyList();

    Registry(VisualChangeManager tracker) {
        this.tracker = tracker;
    }

    synchronized MatchState getState() {
        return state;
    }

    synchronized void setChanges(List<BuildInfo> changes, Integer revision) {
        // A null list becomes an empty one, so the state is never built from null.
        state = MatchState.of(changes == null ? Collections.<BuildInfo>emptyList() : changes, revision);
    }

    synchronized List<BuildInfo> getPreview() {
        return preview;
    }

    /** The changes the editor shows on this device, on top of the config's. */
    synchronized void setPreview(List<BuildInfo> changes) {
        // A null preview is stored as an empty list, so RefreshTask can always addAll it.
        preview = changes == null ? Collections.<BuildInfo>emptyList() : changes;
    }

    void record(String event) {
        if (event != null && event.length() > 0) {
            tracker.experimentManager.trackEventWithType(event, EventType.VIEW, new HashMap<String, Object>());
        }
    }
}
