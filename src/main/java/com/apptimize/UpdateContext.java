/*
 * Bundles the user, device, app, session and targeting maps, the attributes, the update source and
 * a request id, and writes them as one JSON object with a nested object per map. Fields are final
 * and set once in the constructor. The maps are kept as given, so later changes to them show up in
 * the next toJson.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device tells the dashboard alongside an experiment update.
 */
class UpdateContext {
    final Map<String, Object> userInfo;
    final Map<String, Object> deviceInfo;
    final Map<String, Object> appInfo;
    final Map<String, Object> sessionInfo;
    final Map<String, Object> targetingInfo;
    final Map<String, Object> attributes;
    final UpdateSource source;
    final long requestId;

    UpdateContext(Map<String, Object> userInfo, Map<String, Object> deviceInfo, Map<String, Object> appInfo,
                  Map<String, Object> sessionInfo, Map<String, Object> targetingInfo, Map<String, Object> attributes,
                  UpdateSource source, long requestId) {
        this.userInfo = userInfo;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.sessionInfo = sessionInfo;
        this.targetingInfo = targetingInfo;
        this.attributes = attributes;
        this.source = source;
        this.requestId = requestId;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", new JSONObject(userInfo));
        json.put("device", new JSONObject(deviceInfo));
        json.put("app", new JSONObject(appInfo));
        json.put("session", new JSONObject(sessionInfo));
        json.put("targeting", new JSONObject(targetingInfo));
        json.put("attributes", new JSONObject(attributes));
        // The source is written by its enum constant name, e.g. SERVER; a null source throws
        // NullPointerException here.
        json.put("source", source.name());
        json.put("requestId", requestId);
        return json;
    }
}
