/*
 * Lookup interface that returns a value for a string key.
 */
package com.apptimize;

public interface ValueProvider {
    Object getValue(String key);
}
