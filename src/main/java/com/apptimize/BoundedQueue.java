/*
 * Thread-safe queue of fixed size that drops its oldest item when full and hands out everything at
 * once, leaving itself empty.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue that keeps the latest {@code capacity} items.
 */
class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // Oldest item leaves first, so with capacity 3, adding a, b, c, d leaves b, c, d; capacity
        // must be at least 1 for this removeFirst to find an item.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    // takes the queued items out, oldest first
    synchronized List<T> items() {
        // Copy and clear happen under the same lock, so each queued item is returned by exactly
        // one call.
        List<T> taken = new ArrayList<T>(items);
        items.clear();
        return taken;
    }
}
