package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs posted tasks one at a time, in order, on an executor.
 */
public class TaskQueue {
    static final String TAG = TaskQueue.class.getSimpleName();

    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private boolean running;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    public synchronized void post(Runnable task) {
        tasks.addLast(task);
        if (!running) {
            running = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            });
        }
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.pollFirst();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            Scheduler.execute(TAG, task);
        }
    }
}
