/*
 * A JSONObject subclass filled in its constructor with a variable's name, its type from
 * VarAccessor and its value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON ServerSync sends the dashboard for one of the app's variables.
 */
class VariablePayload extends JSONObject {
    final ServerSync sync;

    VariablePayload(ServerSync sync, ApptimizeVar<?> var, String name, Object value) throws JSONException {
        this.sync = sync;
        put("name", name);
        put("type", VarAccessor.getType(var));
        // A null value is stored as JSONObject.NULL so that the "value" key is still present.
        // Other values go through wrap, which converts collections and maps to JSON.
        put("value", value == null ? JSONObject.NULL : JSONObject.wrap(value));
    }
}
