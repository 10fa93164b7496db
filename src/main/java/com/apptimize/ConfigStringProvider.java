package com.apptimize;

/**
 * Provider of config string from the SDK singleton.
 */
final class ConfigStringProvider implements hz<String> {
    /**
     * Get config string.
     *
     * @return config string
     */
    @Override
    public String a() {
        synchronized (Apptimize.r) {
            if (Apptimize.l != null && Apptimize.l.a(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.w, strings[0])) {
                return null;
            }

            if (Apptimize.j == null) {
                mc.i(Apptimize.w, strings[1]);
                return null;

            } else {
                return Apptimize.j.f();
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
            do {
                data[pos] ^= pos % 5 == 0 ? 119 :
                        pos % 5 == 1 ? 92 :
                                pos % 5 == 2 ? 121 :
                                        pos % 5 == 3 ? 90 :
                                                107;
                pos++;
            } while (pos < data.length);
            strs[n] = new String(data).intern();
        }
        strings = strs;
    }
}
