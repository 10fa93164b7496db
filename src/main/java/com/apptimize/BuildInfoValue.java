/*
 * Variant value whose content is a BuildInfo: it reports the kind "payload" and writes the
 * change's own JSON under a "payload" field, leaving user and device info to StringFormatter.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A payload entry of a variant
public class BuildInfoValue extends StringFormatter {
    private final BuildInfo buildInfo;

    public BuildInfoValue(BuildInfo buildInfo, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(userInfo, deviceInfo);
        this.buildInfo = buildInfo;
    }

    public BuildInfo getBuildInfo() {
        return buildInfo;
    }

    @Override
    String getKind() {
        return "payload";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("payload", buildInfo.toJSON());
    }
}
