/*
 * A variant entry holding a key, a type name, an arbitrary value and a use-default flag,
 * serialized under the kind value. TestCall reuses these fields and overrides only the kind.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A named value of a variant: a dynamic variable, or the method of a code-block test
public class StoredValue extends StringFormatter {
    private final String key;
    private final String type;
    private final Object value;
    private final boolean useDefault;

    StoredValue(String key, String type, Object value, boolean useDefault, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(userInfo, deviceInfo);
        this.key = key;
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public String getKey() {
        return key;
    }

    // Type name, compared with the type the app declares for the variable
    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    // True when the app's default is to be used instead of the value
    public boolean useDefault() {
        return useDefault;
    }

    @Override
    String getKind() {
        return "value";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("key", key);
        json.put("type", type);
        // JSONObject.wrap turns collections, maps and arrays into their JSON forms, so nested
        // values serialize.
        json.put("value", JSONObject.wrap(value));
        json.put("useDefault", useDefault);
    }
}
