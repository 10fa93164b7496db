/*
 * An immutable key paired with the ValueSource that supplies its value.
 */
package com.apptimize;

public class MetaEntry {
    private final String key;
    private final ValueSource value;

    MetaEntry(String key, ValueSource value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public ValueSource getValue() {
        return value;
    }
}
