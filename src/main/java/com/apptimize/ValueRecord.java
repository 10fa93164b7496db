/*
 * Immutable holder: the two ids and the value are fixed at construction and returned as they are
 * by the getters.
 */
package com.apptimize;

/**
 * A value carried by an upload record, with two ids saying what it belongs to (-1 when unknown).
 */
public class ValueRecord {
    private final long primaryValue;
    private final long secondaryValue;
    private final Object value;

    public ValueRecord(long primaryValue, long secondaryValue, Object value) {
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.value = value;
    }

    public long getPrimaryValue() {
        return primaryValue;
    }

    public long getSecondaryValue() {
        return secondaryValue;
    }

    public Object getValue() {
        return value;
    }
}
