/*
 * Parses a stored string as a JSON array; malformed text throws JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

class JsonArrayStore implements SettingParser<JSONArray> {
    @Override
    public JSONArray parse(String stored) throws JSONException {
        return new JSONArray(stored);
    }
}
