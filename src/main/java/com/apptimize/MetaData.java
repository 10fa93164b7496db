/*
 * Abstract config: its version number, its list of endpoint strings, and a JSON form that may
 * throw JSONException.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A downloaded config: its version and the upload endpoints it names
public abstract class MetaData {
    public abstract int getVersion();

    public abstract List<String> getEndpoints();

    public abstract JSONObject toJson() throws JSONException;
}
