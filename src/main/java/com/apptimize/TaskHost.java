/*
 * Each call builds a new DelayedRunnable around the task, and all of them share the one scheduled
 * executor passed at construction.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes debounced DelayedRunnables on one scheduled executor.
 */
public class TaskHost {
    private final ScheduledExecutorService executor;

    TaskHost(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public DelayedRunnable schedule(Runnable task) {
        return new DelayedRunnable(executor, task);
    }
}
