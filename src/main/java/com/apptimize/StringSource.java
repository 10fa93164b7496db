/*
 * Adds an immutable string value to the id passed up to ValueSource.
 */
package com.apptimize;

public class StringSource extends ValueSource {
    private final String value;

    StringSource(long id, String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
