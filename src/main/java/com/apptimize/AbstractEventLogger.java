/*
 * Declares the operations an event logger must provide: recording events with a thread id and
 * parameters, writing, flushing, counting, clearing, opening and closing.
 */
package com.apptimize;

abstract class AbstractEventLogger {
    abstract void record(String code, String description, long threadid, Object[] params);
    abstract void recordSafely(String code, String description, long threadid, Object[] params);
    abstract void writeEvent(LogEvent event);
    abstract void flush();
    abstract int count();
    abstract void clear();
    abstract void close();
    abstract void open();
}
