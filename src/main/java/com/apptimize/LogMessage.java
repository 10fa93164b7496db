/*
 * Pairs a message string with its argument array. The static accessors return both fields as they
 * are stored, and the array is not copied.
 */
package com.apptimize;

class LogMessage {
    private String message;
    private Object[] args;

    public LogMessage(String message, Object[] args) {
        this.message = message;
        this.args = args;
    }

    static String getMessage(LogMessage logMessage) {
        return logMessage.message;
    }

    static Object[] getArgs(LogMessage logMessage) {
        return logMessage.args;
    }
}
