/*
 * Receives the start, the stop and each JSON result of a request.
 */
package com.apptimize;

import org.json.JSONObject;

public interface ResultCallback
{
    public void onStart();

    public void onStop();

    public void onResult(JSONObject result);
}
