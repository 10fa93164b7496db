/*
 * Stores a list or map value like any StoredValue, reports the kind "container", and adds its
 * element type to the JSON written for it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A list or map value whose elements have one declared type
public class ContainerValue extends StoredValue {
    private final String elementType;

    ContainerValue(String key, String type, String elementType, Object value, boolean useDefault, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(key, type, value, useDefault, userInfo, deviceInfo);
        this.elementType = elementType;
    }

    public String getElementType() {
        return elementType;
    }

    @Override
    String getKind() {
        return "container";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        // The base fields are written first. With org.json a null elementType removes the key, so
        // the output then has no "elementType" entry.
        super.writeFields(json);
        json.put("elementType", elementType);
    }
}
