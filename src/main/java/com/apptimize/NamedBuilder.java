/*
 * Holds a single name and builds a NamedRecord from it; setName returns self() so chained calls
 * keep the concrete subclass type.
 */
package com.apptimize;

public abstract class NamedBuilder<T extends NamedBuilder<T>> extends RecordBuilder<T, NamedRecord> {
    private String name;

    public NamedBuilder(RecordType config) {
        super(config);
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    @Override
    public NamedRecord build() {
        return new NamedRecord(this);
    }

    static String getName(NamedBuilder<?> builder) {
        return builder.name;
    }
}
