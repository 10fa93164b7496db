/*
 * Joins level and tag as level/tag and appends the exception's string form after a space. For
 * example, W and Net with message m and error e give the field W/Net and the text "m e".
 */
package com.apptimize;

/**
 * Takes the log lines that may leave logcat and hands them to the DebugLogger trace, when that is enabled.
 */
public class RemoteLogger {
    public static void log(String levelTag, String tag, String message, Throwable exception) {
        DebugLogger.logField(levelTag + "/" + tag, exception == null ? message : message + " " + exception);
    }
}
