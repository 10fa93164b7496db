/*
 * Upload record carrying a timestamp and an optional value record; create() returns a builder
 * typed for RecordType.TIMED, and fillJson always writes the timestamp and writes the value only
 * when it passes the checks below.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimedRecord extends UploadRecord {

    private static final String key;

    static {
        // Builds the JSON field name once at class load: each character is XORed with one of five
        // constants picked by its position modulo 5, and the result is interned.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        while (length > position) {
            char c = chars[position];
            switch (position % 5) {
                case 0:
                    c = (char) (c ^ 111);
                    break;
                case 1:
                    c = (char) (c ^ 64);
                    break;
                case 2:
                    c = (char) (c ^ 119);
                    break;
                case 3:
                    c = (char) (c ^ 127);
                    break;
                default:
                    c = (char) (c ^ 16);
                    break;
            }
            chars[position] = c;
            ++position;
        }
        key = new String(chars).intern();
    }

    public static TimedRecordBuilder<?> create() {
        return new TimedRecordBuilderImpl(RecordType.TIMED);
    }

    private final long timestamp;
    private final ValueRecord valueRecord;

    protected TimedRecord(TimedRecordBuilder<?> builder) {
        super(builder);
        this.timestamp = TimedRecordBuilder.getTimestamp(builder);
        this.valueRecord = TimedRecordBuilder.getValueRecord(builder);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        json.put("", this.timestamp);
        // The value is left out when there is no value record or when its primary or secondary
        // value is -1; for example, primary 5 with secondary -1 writes only the timestamp.
        if (this.valueRecord == null || this.valueRecord.getPrimaryValue() == -1L || this.valueRecord.getSecondaryValue() == -1L) {
            return;
        }
        json.put(key, this.valueRecord.getValue());
    }
}
