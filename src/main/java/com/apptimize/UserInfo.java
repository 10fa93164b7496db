/*
 * Holds the targeting rules read from a config node's "userFilters" array and writes them back
 * under the same key. Rule lists built by readRules are unmodifiable, and DEFAULT carries an empty
 * list for nodes with no rules.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// User targeting rules of a config node
public class UserInfo {
    public static final UserInfo DEFAULT = new UserInfo(Collections.<TargetingRule>emptyList());

    private final List<TargetingRule> tags;

    UserInfo(List<TargetingRule> tags) {
        this.tags = tags;
    }

    public static UserInfo fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        return new UserInfo(readRules(json.optJSONArray("userFilters"), context));
    }

    static List<TargetingRule> readRules(JSONArray array, ApptimizeContext context) throws JSONException {
        final List<TargetingRule> rules = new ArrayList<TargetingRule>();
        // A missing or null array gives an empty list instead of an exception, because the null
        // check is part of the loop condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            rules.add(TargetingRule.fromJson(array.getJSONObject(i), context));
        }
        return Collections.unmodifiableList(rules);
    }

    public void writeTo(JSONObject json) throws JSONException {
        // An empty rule list is left out of the JSON, which fromJson reads back as an empty list
        // again.
        if (!tags.isEmpty()) {
            json.put("userFilters", TargetingRule.toJsonArray(tags));
        }
    }

    public List<TargetingRule> getTags() {
        return tags;
    }
}
