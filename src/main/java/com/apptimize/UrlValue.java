/*
 * A StoredValue of kind "url": the constructor passes "url" as the type, and getKind reports the
 * same string.
 */
package com.apptimize;

public class UrlValue extends StoredValue {
    public UrlValue(String key, String url, boolean useDefault, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(key, "url", url, useDefault, userInfo, deviceInfo);
    }

    @Override
    String getKind() {
        return "url";
    }
}
