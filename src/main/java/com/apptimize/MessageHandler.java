/*
 * Receives one call per dashboard command kind, each with its JSON message, plus a plain refresh.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Carries out the dashboard's editing commands on the app's views.
 */
interface MessageHandler {
    void refresh();

    void onQuery(JSONObject message);

    void onSelect(JSONObject message);

    void onHighlight(JSONObject message);

    void onCapture(JSONObject message);

    void onApply(JSONObject message);

    void onClear(JSONObject message);
}
