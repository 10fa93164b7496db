package com.apptimize;

/**
 * Concrete BasicRecordBuilder whose public self() returns this for chained setter calls.
 */
public class PlainBuilder extends BasicRecordBuilder<PlainBuilder> {
    protected PlainBuilder(RecordType config) {
        super(config);
    }

    @Override
    public PlainBuilder self() {
        return this;
    }
}
