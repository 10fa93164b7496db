package com.apptimize;

import java.util.concurrent.ExecutionException;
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

    /**
     * Waits until every task the executor has been given so far has run.
     */
    public void drain() throws InterruptedException, ExecutionException {
        executor.submit(new NoOpTask(this)).get();
    }
}
