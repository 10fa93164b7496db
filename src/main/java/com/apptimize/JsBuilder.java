/*
 * Builds an anonymous UploadRecord that writes the shared header and then copies every top-level
 * key of the object given to setJson. The object is captured when build runs, so a later setJson
 * does not reach records already built.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds a record from a JSON object given as it is.
 */
public abstract class JsBuilder<T extends JsBuilder<T>> extends RecordBuilder<T, UploadRecord> {
    private JSONObject json;

    protected JsBuilder(RecordType type) {
        super(type);
    }

    public T setJson(JSONObject json) {
        this.json = json;
        return self();
    }

    @Override
    public UploadRecord build() {
        final JSONObject content = json;
        return new UploadRecord(this) {
            @Override
            protected void fillJson(JSONObject out) throws JSONException {
                putHeader(out);
                for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A key that putHeader also wrote is overwritten here, because these puts come
                    // after the header.
                    out.put(key, content.get(key));
                }
            }
        };
    }
}
