/*
 * A set of named properties matched against another descriptor, with a ValueProvider filling in
 * properties the other side lacks. compare() decides a selector step in MatchState, and toJson()
 * writes one descriptor or a list of them.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// A map of named properties (a view node, a version record) that can be matched against another
public class NodeDescriptor {
    private final Map<String, Object> properties;

    public NodeDescriptor(Map<String, Object> properties) {
        // The map is copied, so later changes to the caller's map do not change this descriptor.
        this.properties = new HashMap<String, Object>(properties);
    }

    // Number of this descriptor's properties the other one matches, or -1 on a mismatch.
    // A property the other lacks is asked of the provider.
    public int compare(NodeDescriptor other, ValueProvider provider) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // containsKey tells a key present with a null value, which fails the match, apart from
            // a missing key, which is asked of the provider.
            Object actual = other.properties.containsKey(entry.getKey()) ? other.properties.get(entry.getKey()) : provider.getValue(entry.getKey());
            // Values compare by String.valueOf, so Integer 2 matches the string "2", and a null
            // actual value always mismatches.
            if (actual == null || !String.valueOf(actual).equals(String.valueOf(entry.getValue()))) {
                return -1;
            }
            matched++;
        }
        // Only this descriptor's keys are checked: {class: Button, index: 2} against {class:
        // Button, index: "2", id: 5} gives 2. An empty descriptor gives 0 and so matches any node.
        return matched;
    }

    public JSONObject toJson() {
        return new JSONObject(properties);
    }

    public static JSONArray toJson(List<NodeDescriptor> nodes) {
        final JSONArray array = new JSONArray();
        // Array order follows list order.
        for (NodeDescriptor node : nodes) {
            array.put(node.toJson());
        }
        return array;
    }
}
