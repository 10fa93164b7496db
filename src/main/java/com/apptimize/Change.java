/*
 * Holds one change as the plain list of values read from its JSON array and turns that list back
 * into an array on demand.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One item of a ChangeList: the values of its JSON array, in order.
 */
public class Change implements TimestampSetter {
    private final List<Object> values;
    // Time of the session event that carries this change (set by SessionEvent)
    private long timestamp;

    private Change(List<Object> values) {
        this.values = values;
    }

    public static Change fromJSON(JSONArray json) throws JSONException {
        return new Change(JsonUtils.toList(json));
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JSONArray toJSON() {
        try {
            // Any conversion failure is rethrown unchecked, so toJSON declares no JSONException.
            return JsonUtils.toJsonArray(values);
        } catch (JSONException e) {
            // The values came from a JSON array, so they convert back.
            throw new IllegalStateException(e);
        }
    }
}
