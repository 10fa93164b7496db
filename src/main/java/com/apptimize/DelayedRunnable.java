/*
 * Tracks the latest scheduled run of a task on a ScheduledExecutorService, with every method
 * holding lock so that future, pending and cancelled change together. scheduleInternal clears
 * pending and submits a DelayedRunnableTask wrapping this object.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a runnable after a specified delay. Call scheduleIn or scheduleIfLater to set the delay.
 * scheduleIn replaces a scheduled run if the new delay is earlier; scheduleIfLater replaces it
 * if the new delay is later.
 */
public class DelayedRunnable {
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    final Runnable task;
    final Object lock = new Object();
    boolean pending;
    private boolean cancelled;

    DelayedRunnable(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    public void scheduleNow() {
        scheduleIn(0);
    }

    public void scheduleIn(long delay) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            // Example: with 5,000 ms left, scheduleIn(1,000) cancels and reschedules at 1,000,
            // while scheduleIn(8,000) keeps the existing run unless pending is set; in that case a
            // new run is submitted without cancelling the old one.
            if (future != null) {
                if (future.getDelay(TimeUnit.MILLISECONDS) > delay) {
                    future.cancel(false);
                } else {
                    if (!pending) {
                        return;
                    }
                }
            }
            scheduleInternal(delay);
        }
    }

    public void scheduleIfLater(long delay) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (future != null) {
                // Mirror of scheduleIn: with 5,000 ms left, scheduleIfLater(8,000) moves the run
                // to 8,000.
                if (future.getDelay(TimeUnit.MILLISECONDS) < delay) {
                    future.cancel(false);
                } else {
                    if (!pending) {
                        return;
                    }
                }
            }
            scheduleInternal(delay);
        }
    }

    public void cancel() {
        synchronized (lock) {
            // cancelled is never cleared, so cancelling is permanent; cancel(false) lets a run
            // already in progress finish.
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void scheduleInternal(long delay) {
        pending = false;
        future = executor.schedule(new DelayedRunnableTask(this), delay, TimeUnit.MILLISECONDS);
    }
}
