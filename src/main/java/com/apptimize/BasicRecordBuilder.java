/*
 * Builder base for upload records whose JSON holds only the common header; the self-typed
 * parameter T lets chained builder calls keep returning the subclass type.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Builds a record that carries only its kind and time.
 */
public abstract class BasicRecordBuilder<T extends BasicRecordBuilder<T>> extends RecordBuilder<T, UploadRecord> {
    protected BasicRecordBuilder(RecordType type) {
        super(type);
    }

    @Override
    public UploadRecord build() {
        // Each call to build returns a new anonymous UploadRecord over this builder, and its
        // fillJson writes nothing beyond putHeader.
        return new UploadRecord(this) {
            @Override
            protected void fillJson(JSONObject json) throws org.json.JSONException {
                putHeader(json);
            }
        };
    }
}
