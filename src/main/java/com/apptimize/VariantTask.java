/*
 * All of run executes inside a block synchronized on Apptimize.lock. The null checks on apiGuard
 * and runtime, and the later use of runtime, therefore cannot interleave with other blocks
 * synchronized on that lock.
 */
package com.apptimize;

/**
 * Hands a variant id to the running Apptimize instance while holding the shared lock
 */
final class VariantTask implements Runnable{


    /**
     * Both strings are decoded once when the class loads. Index 0 is passed to
     * apiGuard.logMessage, and index 1 is the warning logged when no runtime exists.
     */
    private static final String[] lookupStrings;
    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        lookupStrings = strings;
    }

    // Reverses the XOR mask applied to the stored strings
    private static String decode(String value) {
        // XORs each character with one of five masks chosen by its index modulo 5, then interns
        // the result. An empty input returns at once.
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 104;
                    break;
                case 3:
                    mask = 81;
                    break;
                default:
                    mask = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }


    /**
     * Stored as a boxed Long and passed to addActiveId unchanged.
     */
    final Long variantId;
    VariantTask(Long variantId)
    {
        this.variantId = variantId;
    }

    @Override
    public void run()
    {
        synchronized (Apptimize.lock)
        {
            // The id is recorded only when there is no guard or logMessage returns false. A true
            // return skips all further work, including the warning.
            if (Apptimize.apiGuard == null || !Apptimize.apiGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, lookupStrings[0])) {
                if (Apptimize.runtime == null) {
                    // With no runtime, the id is dropped after this warning, and nothing here
                    // tries again.
                    Logger.logWarningAlways(Apptimize.logTag, lookupStrings[1]);
                } else {
                    Apptimize.runtime.getExperimentManager().addActiveId(variantId);
                }
            }
        }
    }
}
