/*
 * A variant entry wrapping a ChangeList, written under the kind changes and read back by
 * StringFormatter.fromJson from the changes array.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A list of changes; the variant stamps each change with its id
public class TimedEntry extends StringFormatter {
    private final ChangeList data;

    TimedEntry(ChangeList data, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(userInfo, deviceInfo);
        this.data = data;
    }

    public ChangeList getData() {
        return data;
    }

    @Override
    String getKind() {
        return "changes";
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        // This key must match the one fromJson reads with getJSONArray.
        json.put("changes", data.toJSON());
    }
}
