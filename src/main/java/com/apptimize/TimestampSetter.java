/*
 * A single-method callback that receives a timestamp as a long.
 */
package com.apptimize;

public interface TimestampSetter {
    void setTimestamp(long timestamp);
}
