package com.apptimize;

import org.json.JSONObject;

public interface Callback2
{
    public void onStart();

    public void onStop();

    public void onResult(JSONObject result);
}
