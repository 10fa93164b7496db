/*
 * A keyed value that can be applied, checked for being unset and read, where reading may fail with
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * One value kept by PersistentSettings under its key.
 */
public interface Setting<T> {
    String getKey();

    void apply(T value);

    boolean isUnset();

    T getValue() throws JSONException;
}
