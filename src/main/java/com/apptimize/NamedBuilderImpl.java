package com.apptimize;

/**
 * Concrete NamedBuilder whose self() returns this instance for chained setters.
 */
class NamedBuilderImpl extends NamedBuilder<NamedBuilderImpl> {
    protected NamedBuilderImpl(RecordType config) {
        super(config);
    }

    @Override
    protected NamedBuilderImpl self() {
        return this;
    }
}
