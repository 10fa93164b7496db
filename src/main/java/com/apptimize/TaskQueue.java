/*
 * Wraps each posted task so that it runs inside Scheduler.execute under this class's tag. Ordering
 * and concurrency depend only on the executor given.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Posts tasks to an executor, each run so that a failure is logged; a single-thread executor (Threads.CALLBACKS)
 * runs them one at a time, in order.
 */
public class TaskQueue {
    static final String TAG = TaskQueue.class.getSimpleName();

    private final Executor executor;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    public void post(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The wrapper, not the bare task, is what the executor runs.
                Scheduler.execute(TAG, task);
            }
        });
    }
}
