/*
 * Neither direction of this converter looks at its input. toJson always yields JSONObject.NULL and
 * fromJson always returns a new default JsonModel.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonValueConverter implements JsonConverter<Object, JsonModel> {
    @Override
    public Object toJson(JsonModel model) {
        return JSONObject.NULL;
    }

    @Override
    public JsonModel fromJson(Object json) {
        return new JsonModel();
    }

    @Override
    public Class<Object> getJavaClass() {
        return Object.class;
    }

    @Override
    public Class<JsonModel> getModelClass() {
        return JsonModel.class;
    }
}
