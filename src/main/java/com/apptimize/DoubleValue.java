/*
 * A StoredValue whose type and kind are both "double", built from a key, a value, a default flag
 * and targeting rules.
 */
package com.apptimize;

public class DoubleValue extends StoredValue {
    public DoubleValue(String key, Double value, boolean useDefault, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(key, "double", value, useDefault, userInfo, deviceInfo);
    }

    @Override
    String getKind() {
        return "double";
    }
}
