/*
 * A ValueSource that carries an Iterable of ValueGroup, stored and returned as given.
 */
package com.apptimize;

public class ListSource extends ValueSource {
    private final Iterable<ValueGroup> value;

    ListSource(long id, Iterable<ValueGroup> value) {
        super(id);
        this.value = value;
    }

    public Iterable<ValueGroup> getValue() {
        return value;
    }
}
