/*
 * Collects a timestamp and a value record and builds a TimedRecord, whose constructor reads both
 * back through the static getters below.
 */
package com.apptimize;

public abstract class TimedRecordBuilder<T extends TimedRecordBuilder<T>> extends RecordBuilder<T, TimedRecord> {
    private long timestamp;
    private ValueRecord valueRecord;

    public TimedRecordBuilder(RecordType config) {
        super(config);
    }

    /**
     * The timestamp stays 0 if this is never called; a null value record makes fillJson skip the
     * value field.
     */
    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setValueRecord(ValueRecord valueRecord) {
        this.valueRecord = valueRecord;
        return self();
    }

    @Override
    public TimedRecord build() {
        return new TimedRecord(this);
    }

    static long getTimestamp(TimedRecordBuilder<?> builder) {
        return builder.timestamp;
    }

    static ValueRecord getValueRecord(TimedRecordBuilder<?> builder) {
        return builder.valueRecord;
    }
}
