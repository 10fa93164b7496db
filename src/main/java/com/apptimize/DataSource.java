/*
 * A single method that writes a config node as a JSONObject and may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A config node that can be written back as JSON
public interface DataSource {
    JSONObject toJson() throws JSONException;
}
