/*
 * Holds a code, description, thread id and parameters; the params array is stored by reference, so
 * its elements can still change.
 */
package com.apptimize;

/**
 * One diagnostic log entry of AbstractEventLogger.
 */
final class LogEvent {
    final String code;
    final String description;
    final long threadId;
    final Object[] params;

    LogEvent(String code, String description, long threadId, Object[] params) {
        this.code = code;
        this.description = description;
        this.threadId = threadId;
        this.params = params;
    }
}
