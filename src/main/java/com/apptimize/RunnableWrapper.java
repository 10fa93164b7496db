/*
 * When run, posts the deferred runnable onto the deferred's event bus, so it is queued behind
 * anything posted before.
 */
package com.apptimize;

/**
 * Second hop of EventBus.postLater: posts the deferred task again, so it runs after the work already queued.
 */
class RunnableWrapper implements Runnable {
    final DeferredRunnable deferred;

    RunnableWrapper(DeferredRunnable deferred) {
        this.deferred = deferred;
    }

    @Override
    public void run() {
        deferred.eventBus.post(deferred.runnable);
    }
}
