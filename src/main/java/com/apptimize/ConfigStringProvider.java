package com.apptimize;

/**
 * Provider of the customer user id from the SDK singleton.
 */
final class ConfigStringProvider implements Provider<String> {
    /**
     * Get the customer user id.
     *
     * @return the customer user id, or null before setup
     */
    @Override
    public String get() {
        synchronized (Apptimize.lock) {
            if (Apptimize.apiGuard != null && Apptimize.apiGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[0])) {
                return null;
            }

            if (Apptimize.runtime == null) {
                Logger.logWarningAlways(Apptimize.logTag, strings[1]);
                return null;

            } else {
                return Apptimize.runtime.getCustomerUserId();
            }
        }
    }

    private static final String[] strings;

    // Decodes the obfuscated message strings
    static {
        String[] encoded = {"", ""};
        String[] strs = new String[2];
        for (int n = 0; n < strs.length; n++) {
            char[] data = encoded[n].toCharArray();
            int pos = 0;
            while (pos < data.length) {
                data[pos] ^= pos % 5 == 0 ? 119 :
                        pos % 5 == 1 ? 92 :
                                pos % 5 == 2 ? 121 :
                                        pos % 5 == 3 ? 90 :
                                                107;
                pos++;
            }
            strs[n] = new String(data).intern();
        }
        strings = strs;
    }
}
