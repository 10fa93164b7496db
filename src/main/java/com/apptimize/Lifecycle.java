/*
 * Four methods: a version getter plus start, stop and flush.
 */
package com.apptimize;

/**
 * A component whose state is versioned and shared between the app's processes.
 */
public interface Lifecycle {
    long getVersion();

    void start();

    void stop();

    void flush();
}
