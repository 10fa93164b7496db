/*
 * Accepts an ActivityObserver to be told of lifecycle events.
 */
package com.apptimize;

interface ObservableLifecycle {
    void addObserver(ActivityObserver observer);
}
