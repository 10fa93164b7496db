/*
 * A StoredValue whose type is always string. getMethodName casts the value back, and the kind code
 * makes fromJson rebuild it as a TestCall.
 */
package com.apptimize;

// A string value; for a code-block test it names the variant's method
public class TestCall extends StoredValue {
    public TestCall(String key, String value, boolean useDefault, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(key, "string", value, useDefault, userInfo, deviceInfo);
    }

    public String getMethodName() {
        return (String) getValue();
    }

    @Override
    String getKind() {
        return "code";
    }
}
