/*
 * Lazily creates one started HandlerThread on the first getInstance and keeps it running.
 * getLooper returns that thread's Looper, and HandlerThread blocks the caller until the thread has
 * prepared it.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Holds the background thread whose Looper handles the multi-process messages.
 */
class InstanceHolder {
    private static InstanceHolder instance;
    private final HandlerThread thread;

    private InstanceHolder() {
        thread = new HandlerThread(InstanceHolder.class.getSimpleName());
        thread.start();
    }

    static synchronized InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
