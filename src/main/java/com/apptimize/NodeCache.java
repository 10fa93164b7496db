/*
 * Memoizes NodeDescriptor objects in a process-wide LruCache keyed by method name, view-group
 * class, type and optional component index. getNode rejects a null method name or view-group type
 * and builds a ClassMethodKey. On a miss it wraps a new ComponentFactory in a NodeDescriptor and
 * stores it. Later calls that form an equal key get the same instance until it is evicted.
 */
package com.apptimize;

import android.util.LruCache;

public class NodeCache {

    private static final String[] messages = {
            decode(""),
            decode("")
    };

    /**
     * Shared by all callers; with the default per-entry size, once more than 10000 keys are held
     * the least recently used entry is evicted, and a later lookup for it builds a fresh node.
     */
    private static final LruCache<ClassMethodKey, NodeDescriptor> cache =
            new LruCache<ClassMethodKey, NodeDescriptor>(10000);

    /**
     * Reverses the XOR encoding of the message strings.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static NodeDescriptor getNode(String methodName, Class<?> viewGroupType,
                                          Class<?> type) {
        return getNode(methodName, viewGroupType, type, null);
    }

    public static NodeDescriptor getNode(String methodName, Class<?> viewGroupType,
                                          Class<?> type, Integer componentIndex) {

        // The checks run before a key is built, so a missing name or view-group type throws
        // IllegalStateException and never reaches the cache.
        if (methodName == null) {
	    throw new IllegalStateException(messages[1]);
        }

        if (viewGroupType == null) {
	    throw new IllegalStateException(messages[0]);
        }

        ClassMethodKey key = new ClassMethodKey(methodName, viewGroupType, type, componentIndex);
        NodeDescriptor node = cache.get(key);

        if (node == null) {
            node = new NodeDescriptor(new ComponentFactory(methodName, viewGroupType, type, componentIndex));
            cache.put(key, node);
        }

        return node;
    }
}
