/*
 * Tracks a named event on the global Apptimize runtime while holding Apptimize.lock. The API
 * guard's logMessage may end the call first. After that, a missing runtime or a null name logs a
 * warning and returns without tracking.
 */
package com.apptimize;

final class EventTrackTask implements Runnable {
    EventTrackTask(String eventName) {
        this.eventName = eventName;
    }
    
    final String eventName;

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // A true result from logMessage ends the run before any other check, and a null
            // apiGuard skips this step.
            if(Apptimize.apiGuard != null &&
                Apptimize.apiGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[1])) {
                return;
            }

            if (Apptimize.runtime == null) {
                Logger.logWarningAlways(Apptimize.logTag, strings[0]);
                return;
            }

            if (eventName == null) {
                Logger.logWarningAlways(Apptimize.logTag, strings[2]);
                return;
            }

            Apptimize.runtime.track(eventName);
        }
    }
    private static final String[] strings;

    // Decodes the obfuscated message table
    static {
        // Each of the three messages is XORed character by character with a key chosen by position
        // modulo 5. strings[1] is passed to the guard, strings[0] is the no-runtime warning and
        // strings[2] is the null-name warning.
        final String[] encoded = { "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                final int key;
                switch (position % 5) {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 2;
                        break;
                    default:
                        key = 47;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
