/*
 * Abstract base that stores a record type and a creation time, both copied from a RecordBuilder.
 * Subclasses fill their own JSON body in fillJson and call putHeader to add the shared type and
 * time keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the upload records: each writes itself as one JSON object.
 */
public abstract class UploadRecord {
    // opaque flow flags
    static boolean singleIteration;
    static boolean forceFresh;
    static boolean flowFlag;
    static boolean alternateFlow;

    static final String TYPE = "type";
    static final String TIME = "time";

    final RecordType type;
    final long createdAt;

    protected UploadRecord(RecordBuilder<?, ?> builder) {
        this.type = builder.type;
        this.createdAt = builder.createdAt;
    }

    protected abstract void fillJson(JSONObject json) throws JSONException;

    protected final void putHeader(JSONObject json) throws JSONException {
        // The type is written through its getKey value, not by its Java name.
        json.put(TYPE, type.getKey());
        json.put(TIME, createdAt);
    }
}
