package com.apptimize;

class TimedRecordBuilderImpl extends TimedRecordBuilder<TimedRecordBuilderImpl> {
    TimedRecordBuilderImpl(RecordType config) {
        super(config);
    }

    @Override
    protected TimedRecordBuilderImpl self() {
        return this;
    }
}
