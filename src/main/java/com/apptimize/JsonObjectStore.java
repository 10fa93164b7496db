/*
 * Parses a stored string as a JSON object; malformed text throws JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonObjectStore implements SettingParser<JSONObject> {
    @Override
    public JSONObject parse(String stored) throws JSONException {
        return new JSONObject(stored);
    }
}
