/*
 * Applies a background-run setting to Apptimize's shared static state. When apiGuard exists and
 * its verbose logMessage call returns true, the task exits without changing anything. Otherwise a
 * false setting first replaces the pending aggregate and count maps with new empty ones, then the
 * flag is stored. Both steps happen inside one synchronized block on Apptimize.lock.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Updates the Apptimize mode while holding the Apptimize state lock.
 */
final class ModeUpdateTask implements Runnable {
    /**
     * Copied into Apptimize.runInBackground when the task runs; a false value also discards
     * pending data.
     */
    final boolean runInBackground;
    private static final String tag = decode("");

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ModeUpdateTask(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    @Override
    public void run() {
        // Holding the lock makes the map swap and the flag write one step for any other code
        // synchronized on Apptimize.lock.
        synchronized (Apptimize.lock) {
            if (Apptimize.apiGuard != null &&
                    Apptimize.apiGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag,
                            ModeUpdateTask.tag)) {
                return;
            }

            if (!runInBackground) {
                // Mode is off: start with fresh maps.
                Apptimize.pendingAggregates = new HashMap<>();
                // The maps are replaced rather than cleared, so code still holding the old map
                // references keeps the old contents.
                Apptimize.pendingCounts = new HashMap<>();
            }

            Apptimize.runInBackground = runInBackground;
        }
    }
}
