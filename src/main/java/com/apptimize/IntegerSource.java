/*
 * A ValueSource that carries a nullable Integer alongside the id handed to ValueSource.
 */
package com.apptimize;

public class IntegerSource extends ValueSource {
    private final Integer value;

    IntegerSource(long id, Integer value) {
        super(id);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
