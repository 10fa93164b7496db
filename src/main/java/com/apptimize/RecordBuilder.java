/*
 * Base of self-typed builders that keep the record type and their creation time in milliseconds.
 * self lets subclass setters chain, and build makes the record.
 */
package com.apptimize;

public abstract class RecordBuilder<T extends RecordBuilder<T, R>, R> {
    final RecordType type;
    final long createdAt = System.currentTimeMillis();

    protected RecordBuilder(RecordType type) {
        this.type = type;
    }

    protected abstract T self();

    public abstract R build();
}
