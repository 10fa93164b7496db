/*
 * HashMap that starts out holding its description under a fixed key, so the description travels
 * with any entries added later.
 */
package com.apptimize;

import java.util.HashMap;

class DescriptionMap extends HashMap<String, Object> {
    
    final String desc;
    @SuppressWarnings("unused")
    final ErrorReporter owner;

    DescriptionMap(ErrorReporter inOwner, String inDesc) {
        this.owner = inOwner;
        this.desc = inDesc;
        // A later put with the same key replaces the description, because HashMap keeps one value
        // per key.
        this.put(keyName, this.desc);
    }
    /**
     * Fixed key for the description, set once by the static block before any instance can be
     * built.
     */
    private static final String keyName;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        // Each character is XOR-ed with a five-entry rotating key.
        while (pos < length) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
            pos++;
        }
        keyName = new String(chars).intern();
    }
}
