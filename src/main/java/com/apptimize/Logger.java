/*
 * Routes every public method to one of two private log methods, one with a Throwable and one
 * without. A public method only chooses a level and two switches: ignoreDebugFlag for the Always
 * variants and localOnly for the Local variants. With DebugSettings.enabled off, only Always calls
 * pass, under a tag taken from decodedStrings. Non-local calls go to RemoteLogger. Logcat output
 * happens when debugging is on or the level reaches minLevel. decodedStrings is built at class
 * load and also supplies the message prefixes.
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    /**
     * Incremented once per message written to Logcat, not per call or per remote send.
     */
    public static int loggedCount, thumbnailCount;
    public static int counter, flowCounter, mode;

    /**
     * Compared by enum ordinal in log: a message is written when its level's ordinal is at least
     * this one's.
     */
    private static ApptimizeOptions.LogLevel minLevel;

    static {
        minLevel = ApptimizeOptions.LogLevel.VERBOSE;
    }
    
    public static void setMinLevel(ApptimizeOptions.LogLevel level) {
        // Only affects Logcat output; remote sending is not filtered by level.
        minLevel = level;
    }

    /**
     * Rebuilds the chain as plain Throwables that keep each message and only the top stack frame.
     * It recurses into the causes first, so the copy keeps the same cause order as the given
     * chain.
     */
    private static Throwable trimThrowable(Throwable throwable) {
        if (throwable == null) {
            return null;
        }

        Throwable cause = trimThrowable(throwable.getCause());
        // The copy does not keep the exception class: an IOException, for example, becomes a
        // Throwable with the same message.
        Throwable trimmed = new Throwable(throwable.getMessage(), cause);

        // An empty trace stays empty instead of reading element 0.
        if (throwable.getStackTrace().length == 0) {
            trimmed.setStackTrace(new StackTraceElement[0]);
        } else {
            trimmed.setStackTrace(new StackTraceElement[] { throwable.getStackTrace()[0] });
        }

        return trimmed;
    }

    public static void logDebug(String tag, String message) {
        // Plain variants are dropped entirely unless DebugSettings.enabled is set, and are sent
        // remotely as well as to Logcat.
        log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void logDebugWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, exception);
    }

    public static void logError(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void logErrorWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, exception);
    }

    public static void logInfo(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void logInfoWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, exception);
    }

    public static void logVerbose(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void logWarning(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void logWarningWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, exception);
    }

    public static void logDebugAlways(String tag, String message) {
        // Always variants still pass with debugging off, but then under a replacement tag.
        log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void logErrorAlways(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void logErrorAlwaysWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, exception);
    }

    public static void logInfoAlways(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void logInfoAlwaysWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, exception);
    }

    public static void logVerboseAlways(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void logWarningAlways(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void logWarningAlwaysWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, exception);
    }

    // local only

    public static void logDebugLocal(String tag, String message) {
        // Local variants skip RemoteLogger and only reach Logcat, still subject to the debug and
        // level checks.
        log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void logDebugLocalWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, exception);
    }

    public static void logErrorLocal(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void logErrorLocalWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, exception);
    }

    public static void logInfoLocal(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void logInfoLocalWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, exception);
    }

    public static void logWarningLocal(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void logWarningLocalWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, exception);
    }

    public static void logDebugAlwaysLocal(String tag, String message) {
        // Always plus local: logged even with debugging off, and never sent remotely.
        log(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void logErrorAlwaysLocal(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void logErrorAlwaysLocalWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, exception);
    }

    public static void logInfoAlwaysLocal(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void logVerboseAlwaysLocal(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void logWarningAlwaysLocal(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void logWarningAlwaysLocalWithError(String tag, String message, Throwable exception) {
        log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, exception);
    }

    private static void log(ApptimizeOptions.LogLevel level, boolean ignoreDebugFlag, boolean localOnly, String tag, String message) {
        // The gate comes first: with debugging off, a non-Always call returns before anything is
        // sent or counted.
        if (!DebugSettings.enabled) {
            if (ignoreDebugFlag) {
                // The caller's tag is replaced by a fixed table entry, so output with debugging
                // off carries the same tag whichever class logged it.
                tag = decodedStrings[3];
            } else {
                return;
            }
        }

        if (!localOnly) {
            // Remote sending happens before the level check, so a message below minLevel is still
            // sent remotely.
            RemoteLogger.log(level.getTag(), tag, message, null);
        }

        // Debugging on bypasses minLevel; otherwise a level whose ordinal is below minLevel's is
        // sent remotely but not written to Logcat.
        if (DebugSettings.enabled || minLevel.ordinal() <= level.ordinal()) {
            loggedCount++;
            switch (level) {
                case VERBOSE:
                    // Each level writes its message after its own prefix from decodedStrings.
                    Log.v(tag, decodedStrings[5] + message);
                    break;
                case DEBUG:
                    Log.d(tag, decodedStrings[2] + message);
                    break;
                case INFO:
                    Log.i(tag, decodedStrings[4] + message);
                    break;
                case WARNING:
                    Log.w(tag, decodedStrings[1] + message);
                    break;
                case ERROR:
                    Log.e(tag, decodedStrings[0] + message);
                    break;
            }
        }
    }

    /**
     * Follows the same flow as the version without a Throwable, but uses its own table entries for
     * tag and prefixes and adds trimming of the exception.
     */
    private static void log(ApptimizeOptions.LogLevel level, boolean ignoreDebugFlag, boolean localOnly, String tag, String message, Throwable exception) {
        if (!DebugSettings.enabled) {
            if (ignoreDebugFlag) {
                tag = decodedStrings[9];
            } else {
                return;
            }
        }

        // While hooks wait for an engine and debugging is off, the exception is replaced by
        // trimmed copies before both remote and Logcat output.
        if (HookManager.hasPending() && !DebugSettings.enabled) {
            exception = trimThrowable(exception);
        }

        if (!localOnly) {
            RemoteLogger.log(level.getTag(), tag, message, exception);
        }

        if (DebugSettings.enabled || minLevel.ordinal() <= level.ordinal()) {
            loggedCount++;
            switch (level) {
                case VERBOSE:
                    Log.v(tag, decodedStrings[8] + message, exception);
                    break;
                case DEBUG:
                    Log.d(tag, decodedStrings[11] + message, exception);
                    break;
                case INFO:
                    Log.i(tag, decodedStrings[6] + message, exception);
                    break;
                case WARNING:
                    Log.w(tag, decodedStrings[10] + message, exception);
                    break;
                case ERROR:
                    Log.e(tag, decodedStrings[7] + message, exception);
                    break;
            }
        }
    }
    /**
     * Filled by the static block below at class initialization; log reads fixed indexes 0 to 11,
     * all within its twelve entries.
     */
    private static final String[] decodedStrings;
    static {
        // XOR-decodes the string table with a five-character key.
        final String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] strings = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++) {
            final char[] charArray = encodedStrings[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                int xorKey;
                // The key cycles every five characters: position 7 gives 7 % 5 = 2 and uses case
                // 2's key, and position 5 starts over with case 0.
                switch (position % 5) {
                    case 0: {
                        xorKey = 112;
                        break;
                    }
                    case 1: {
                        xorKey = 49;
                        break;
                    }
                    case 2: {
                        xorKey = 109;
                        break;
                    }
                    case 3: {
                        xorKey = 56;
                        break;
                    }
                    default: {
                        xorKey = 93;
                        break;
                    }
                }
                charArray[position] = (char)(charArray[position] ^ xorKey);
            }
            // Interned, so equal entries share one String instance.
            strings[index] = new String(charArray).intern();
        }
        decodedStrings = strings;
    }
}
