/*
 * Two-way conversion, plus getters for the Class on each side.
 */
package com.apptimize;

import org.json.JSONException;

/** Converts a property value of type V to and from its JSON form J. */
public interface JsonConverter<J, V> {
    J toJson(V value) throws JSONException;

    V fromJson(J json) throws JSONException;

    Class<J> getJavaClass();

    Class<V> getModelClass();
}
