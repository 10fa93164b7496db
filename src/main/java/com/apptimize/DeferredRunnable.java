/*
 * Passes itself, wrapped in a RunnableWrapper, to Scheduler.execute under EventBus.TAG; the stored
 * runnable is not called here directly.
 */
package com.apptimize;

class DeferredRunnable implements Runnable {
    final EventBus eventBus;
    final Runnable runnable;

    DeferredRunnable(EventBus eventBus, Runnable runnable) {
        this.eventBus = eventBus;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Scheduler.execute(EventBus.TAG, new RunnableWrapper(DeferredRunnable.this));
    }
}
