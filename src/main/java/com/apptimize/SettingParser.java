/*
 * A single-method interface that turns a stored string back into a typed value.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Turns a stored string back into a setting's value.
 */
public interface SettingParser<T> {
    T parse(String stored) throws JSONException;
}
