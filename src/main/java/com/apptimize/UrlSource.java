/*
 * A ValueSource whose value is a URL string, or null when the JSON value was null.
 */
package com.apptimize;

public class UrlSource extends ValueSource {
    private final String value;

    UrlSource(long id, String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
