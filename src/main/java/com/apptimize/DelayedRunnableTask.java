/*
 * Sets the owner's pending flag under the owner's lock, then runs the owner's task.
 */
package com.apptimize;

/**
 * Runs the task of a DelayedRunnable, marking that the scheduled run has started.
 */
class DelayedRunnableTask implements Runnable {
    final DelayedRunnable owner;

    DelayedRunnableTask(DelayedRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.pending = true;
        }
        // The task runs after the lock is released, so others waiting on owner.lock are not held
        // up for its whole run.
        owner.task.run();
    }
}
