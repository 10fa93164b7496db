/*
 * Interface a node of the binding tree uses to reach its parent: read the current match state,
 * describe its trackers and itself as JSON, and ask for a refresh.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Parent side of a node in the binding tree. */
public interface BindingCallback {
    MatchState getSnapshot();

    List<NodeDescriptor> describeTrackers();

    JSONObject describe() throws JSONException;

    void updateIfNeeded(boolean deep, Set<BindingCallback> loadMatches);
}
