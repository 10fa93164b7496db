package com.apptimize;

/**
 * Hands a new {@code SendViewsTask} task for this runnable to the scheduler.
 */
class SchedulerRunnable implements Runnable {
    final ActivityMonitor activityMonitor;
    final EventBus scheduler;

    SchedulerRunnable (final ActivityMonitor activityMonitor, final EventBus scheduler) {
        this.activityMonitor = activityMonitor;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.post(new SendViewsTask(this));
    }
}
