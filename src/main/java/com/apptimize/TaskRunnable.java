package com.apptimize;

/**
 * Adapter whose run() passes the wrapped task to eventBus.runTask instead of calling it directly.
 */
class TaskRunnable implements Runnable {
    final EventBus eventBus;
    final Runnable task;

    TaskRunnable(EventBus eventBus, Runnable task) {
        this.eventBus = eventBus;
        this.task = task;
    }

    @Override
    public void run() {
        eventBus.runTask(task);
    }
}
