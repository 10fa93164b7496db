/*
 * Advances the count held by a Counter, wrapping to zero instead of overflowing, and logs the new
 * value under the watchdog's tag.
 */
package com.apptimize;

class CounterIncrementTask implements Runnable {
    
    CounterIncrementTask(Counter owner) {
        this.owner = owner;
    }

    final Counter owner;

    @Override
    public void run() {

        int count = Counter.getCount(this.owner);
        // At Integer.MAX_VALUE (2147483647) the count goes back to 0 instead of becoming negative;
        // otherwise 41 becomes 42.
        count = count == Integer.MAX_VALUE ? 0 : count + 1;
        Counter.setCount(this.owner, count);
        // The logged value is read back from the owner, not taken from the local variable.
        Logger.logDebugLocal(AnrWatchdog.TAG, logPrefix
                + Counter.getCount(this.owner));
    }
    /**
     * Log prefix, built once by the static block below.
     */
    private static final String logPrefix;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        // Each character is XOR-ed with a five-entry rotating key.
        if (length > 0)
        do {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
        } while (pos < length);
        logPrefix = new String(chars).intern();
    }
}
