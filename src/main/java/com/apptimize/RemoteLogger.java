package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the latest log lines that may leave the device, for the reports that carry them.
 */
public class RemoteLogger {
    static final int CAPACITY = 100;
    private static final LinkedList<String> lines = new LinkedList<String>();

    public static synchronized void log(String levelTag, String tag, String message, Throwable exception) {
        String line = levelTag + "/" + tag + ": " + message;
        if (exception != null) {
            line = line + " " + exception;
        }
        lines.addLast(line);
        if (lines.size() > CAPACITY) {
            lines.removeFirst();
        }
    }

    public static synchronized List<String> getLines() {
        return new ArrayList<String>(lines);
    }
}
