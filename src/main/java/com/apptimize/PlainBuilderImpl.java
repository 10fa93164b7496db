package com.apptimize;

/**
 * Same shape as PlainBuilder: a BasicRecordBuilder subclass whose self() returns this instance.
 */
public class PlainBuilderImpl extends BasicRecordBuilder<PlainBuilderImpl> {
    protected PlainBuilderImpl(RecordType config) {
        super(config);
    }

    @Override
    public PlainBuilderImpl self() {
        return this;
    }
}
