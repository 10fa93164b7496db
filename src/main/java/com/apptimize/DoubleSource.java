/*
 * Holds an id, passed on to ValueSource, and a Double value that may be null.
 */
package com.apptimize;

public class DoubleSource extends ValueSource {
    private final Double value;

    DoubleSource(long id, Double value) {
        super(id);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }
}
