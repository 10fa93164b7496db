/*
 * A StoredValue of the int kind: the same tag goes to the super constructor and comes back from
 * getKind, so both report one kind.
 */
package com.apptimize;

public class IntegerValue extends StoredValue {
    public IntegerValue(String key, Integer value, boolean useDefault, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(key, "int", value, useDefault, userInfo, deviceInfo);
    }

    @Override
    String getKind() {
        return "int";
    }
}
