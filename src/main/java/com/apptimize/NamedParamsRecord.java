/*
 * An upload record carrying a name and a parameter map, written into the shared JSON header.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NamedParamsRecord extends UploadRecord {
    final String name;
    final Map<String, Object> params;

    NamedParamsRecord(NamedParamsBuilder<?> builder) {
        super(builder);
        this.name = NamedParamsBuilder.getName(builder);
        Map<String, Object> given = NamedParamsBuilder.getParams(builder);
        // The builder's map is copied, so later changes to it do not alter this record; a null map
        // becomes empty, so "params" is always written as an object.
        this.params = given == null ? new HashMap<String, Object>() : new HashMap<String, Object>(given);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        // The shared header fields go in before this record's own keys.
        putHeader(json);
        json.put("name", name);
        json.put("params", new JSONObject(params));
    }
}
