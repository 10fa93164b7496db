/*
 * A total order on threads that is stable for a given set of threads.
 */
package com.apptimize;

import java.util.Comparator;

/**
 * Orders threads for a stack dump: the main thread first, then by name, then by id.
 */
class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        // The main thread is looked up on every comparison.
        Thread main = android.os.Looper.getMainLooper().getThread();
        if (a == b) {
            return 0;
        }
        if (a == main || b == main) {
            // Example: main against a worker gives -1, and the reverse gives 1. Two other threads
            // with equal names and ids 5 and 9 order by id.
            return a == main ? -1 : 1;
        }
        int byName = a.getName().compareTo(b.getName());
        return byName != 0 ? byName : Long.compare(a.getId(), b.getId());
    }
}
