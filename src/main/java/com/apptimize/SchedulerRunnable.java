package com.apptimize;

/**
 * Hands a new {@code l_} task for this runnable to the scheduler.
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
        scheduler.post(new l_(this));
    }
}
