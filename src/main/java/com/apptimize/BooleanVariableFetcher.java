/*
 * Reads one named boolean variable and returns its value, or false whenever it cannot be read. get
 * runs every check while holding a shared global lock. It returns false when the API guard reports
 * through logMessage, when the name is null or empty, or when no runtime exists yet; each of these
 * cases logs a message. Otherwise it builds a variable object with default false and resolves it
 * against the stored options. A null result is logged as an error and becomes false, so every
 * return is a non-null Boolean.
 */
package com.apptimize;

/**
 * Provider for boolean variable values
 */
final class BooleanVariableFetcher implements Provider<Boolean> {
    /**
     * Variable name
     */
    final String name;
    /**
     * Options
     */
    final ApptimizeOptions options;

    /**
     * Constructor
     *
     * @param name    variable name
     * @param options options
     */
    BooleanVariableFetcher(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean get() {
        // Holding the global lock keeps the runtime check and the value lookup consistent with
        // other calls that hold the same lock.
        synchronized (Apptimize.lock) {
            // When a guard exists and its logMessage call returns true, the fetch stops at once
            // with false and no variable is built.
            if (Apptimize.apiGuard != null &&
                    Apptimize.apiGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[2])) {
                return false;
            }

            // Null is rejected before the empty check, because "".compareTo(null) would throw
            // NullPointerException.
            if (name == null) {
                Logger.logWarningAlways(Apptimize.logTag, strings[0]);
                return false;
            }

            // A zero compareTo result against "" means the name has length zero.
            if ("".compareTo(name) == 0) {
                Logger.logWarningAlways(Apptimize.logTag, strings[3]);
                return false;
            }

            // With no runtime yet, this is logged at info level, not as a warning, and the default
            // false is returned.
            if (Apptimize.runtime == null) {
                Logger.logInfoAlways(Apptimize.logTag, strings[1]);
                return false;
            }

            // false here is the default handed to the variable; value(options) resolves the actual
            // variation.
            ApptimizeVar<Boolean> var = new ApptimizeVar<Boolean>(name, strings[4], null, false);
            Boolean variation = var.value(options);
            // A null variation is logged as an error and mapped to false, so callers never unbox
            // null.
            if (variation == null) {
                Logger.logError(Apptimize.logTag, strings[5]);
                return false;
            }
            return variation;
        }
    }

    // String decryption
    private static final String[] strings;

    static {
        // Fills the six-entry strings table in index order 0 to 5 and assigns it on the last step;
        // entries 0 to 3 and 5 are log messages and entry 4 is passed to the variable constructor.
        String[] result = new String[6];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int decoded;
            if (length == 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 4;
                                break;
                            case 1:
                                key = 121;
                                break;
                            case 2:
                                key = 86;
                                break;
                            case 3:
                                key = 124;
                                break;
                            default:
                                key = 106;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    decoded = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = result;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = result;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = result;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = result;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            strings = result;
                            break outer;
                        default:
                            target[index] = value;
                            target = result;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }
}
