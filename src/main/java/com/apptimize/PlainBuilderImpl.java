package com.apptimize;

public class PlainBuilderImpl extends SimpleRecordBuilder<PlainBuilderImpl> {
    protected PlainBuilderImpl(RecordType config) {
        super(config);
    }

    @Override
    public PlainBuilderImpl self() {
        return this;
    }
}
