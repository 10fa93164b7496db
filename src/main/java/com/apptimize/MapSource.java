/*
 * A ValueSource made of named entries, each pairing a key with its own ValueSource.
 */
package com.apptimize;

// Named values, each with its own source
public class MapSource extends ValueSource {
    private final Iterable<MetaEntry> entries;

    MapSource(long id, Iterable<MetaEntry> entries) {
        super(id);
        // The iterable is kept as passed, so later changes to it show through getEntries.
        this.entries = entries;
    }

    public Iterable<MetaEntry> getEntries() {
        return entries;
    }
}
