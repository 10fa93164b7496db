package com.apptimize;

/**
 * Hands a new {@code SendViewsTask} task for this runnable to the scheduler.
 */
class SchedulerRunnable implements Runnable {
    final ActivityMonitor activityMonitor;
    final EventBus scheduler;

    SchedulerRunnable (final ActivityMonitor am, final EventBus scheduler_) {
        activityMonitor = am;
        scheduler = scheduler_;
    }

    @Override
    public void run() {
        scheduler.post(new SendViewsTask(this));
    }
}
