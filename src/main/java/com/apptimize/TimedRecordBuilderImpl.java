/*
 * A concrete builder whose self returns this, so the generic builder's chained calls return this
 * type.
 */
package com.apptimize;

class TimedRecordBuilderImpl extends TimedRecordBuilder<TimedRecordBuilderImpl> {
    TimedRecordBuilderImpl(RecordType type) {
        super(type);
    }

    @Override
    protected TimedRecordBuilderImpl self() {
        return this;
    }
}
