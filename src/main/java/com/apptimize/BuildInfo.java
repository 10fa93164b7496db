/*
 * Parsed form of one visual change from the config. The constructor keeps the source JSON object
 * as given and reads from it a path of node descriptors, a read-only map of property changes and a
 * read-only map of triggers. toJSON hands back that same object, so toJsonArray over a parsed list
 * rebuilds the input array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A payload of the config: a visual change (selector path, property changes, triggers, event), kept with its JSON
public class BuildInfo {
    public static int flag;

    private final JSONObject json;
    private final List<NodeDescriptor> selector = new ArrayList<NodeDescriptor>();
    private final Map<String, Object> changes;
    private final Map<String, String> triggers;

    BuildInfo(JSONObject json) throws JSONException {
        this.json = json;
        // A missing selector array leaves the path empty instead of failing; every step must be an
        // object, or getJSONObject throws.
        final JSONArray steps = json.optJSONArray("selector");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            selector.add(new NodeDescriptor(JsonUtils.toMap(steps.getJSONObject(i))));
        }
        // Both maps are wrapped unmodifiable, so callers of the getters cannot change the parsed
        // change set.
        this.changes = Collections.unmodifiableMap(JsonUtils.getTypedMap("changes", json, Object.class));
        this.triggers = Collections.unmodifiableMap(JsonUtils.getTypedMap("triggers", json, String.class));
    }

    public static List<BuildInfo> fromJsonArray(JSONArray array) throws JSONException {
        final List<BuildInfo> result = new ArrayList<BuildInfo>();
        for (int i = 0; i < array.length(); i++) {
            // One malformed entry throws and aborts the whole list, so no partial list is
            // returned.
            result.add(new BuildInfo(array.getJSONObject(i)));
        }
        return result;
    }

    public static JSONArray toJsonArray(List<BuildInfo> list) {
        final JSONArray array = new JSONArray();
        for (BuildInfo item : list) {
            array.put(item.toJSON());
        }
        return array;
    }

    public JSONObject toJSON() {
        return json;
    }

    // Descriptors of the nodes from a root down to the changed node
    public List<NodeDescriptor> getSelector() {
        return selector;
    }

    // New property values by property name
    public Map<String, Object> getChanges() {
        return changes;
    }

    // Events to fire by trigger name
    public Map<String, String> getTriggers() {
        return triggers;
    }

    // Event recorded when the node is matched, or null
    public String getEvent() {
        // The null fallback makes an absent event key return null rather than an empty string.
        return json.optString("event", null);
    }
}
