/*
 * An upload record that adds only a name to the shared JSON header.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedRecord extends UploadRecord {
    final String name;

    NamedRecord(NamedBuilder<?> builder) {
        super(builder);
        this.name = NamedBuilder.getName(builder);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        // The header fields are written before "name".
        putHeader(json);
        json.put("name", name);
    }
}
