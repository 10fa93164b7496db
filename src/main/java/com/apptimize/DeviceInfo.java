/*
 * Wraps the device targeting rules of a config node: they are read from a "deviceFilters" array
 * and written back only when there is at least one rule.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Device targeting rules of a config node
public class DeviceInfo {
    /**
     * Shared instance with no rules.
     */
    public static final DeviceInfo DEFAULT = new DeviceInfo(Collections.<TargetingRule>emptyList());

    private final List<TargetingRule> tags;

    DeviceInfo(List<TargetingRule> tags) {
        this.tags = tags;
    }

    public static DeviceInfo fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        // optJSONArray gives null when the key is missing or is not an array, and readRules
        // receives that null.
        return new DeviceInfo(UserInfo.readRules(json.optJSONArray("deviceFilters"), context));
    }

    public void writeTo(JSONObject json) throws JSONException {
        // No rules means no "deviceFilters" key in the output.
        if (!tags.isEmpty()) {
            json.put("deviceFilters", TargetingRule.toJsonArray(tags));
        }
    }

    public List<TargetingRule> getTags() {
        return tags;
    }
}
