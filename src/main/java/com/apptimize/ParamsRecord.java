/*
 * An upload record that adds an event name, a kind and a parameter map to the shared JSON header.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A tracked event: its name, its kind and its properties.
 */
public class ParamsRecord extends UploadRecord {
    final String name;
    final EventType target;
    final Map<String, Object> params;

    ParamsRecord(ParamsBuilder<?> builder) {
        super(builder);
        this.name = ParamsBuilder.getName(builder);
        this.target = ParamsBuilder.getTarget(builder);
        Map<String, Object> given = ParamsBuilder.getParams(builder);
        // The builder's map is copied so that later changes do not reach the record, and a null
        // map becomes empty so "params" is always a JSON object.
        this.params = given == null ? new HashMap<String, Object>() : new HashMap<String, Object>(given);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        putHeader(json);
        json.put("name", name);
        // The kind is written as the EventType's key, not as its enum name.
        json.put("kind", target.getKey());
        json.put("params", new JSONObject(params));
    }
}
