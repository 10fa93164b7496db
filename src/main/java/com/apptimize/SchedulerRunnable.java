package com.apptimize;

/**
 * Hands a new {@code l_} task for this runnable to the scheduler.
 */
class SchedulerRunnable implements Runnable {
    final s activityMonitor;
    final bu scheduler;

    SchedulerRunnable (final s am, final bu scheduler_) {
        activityMonitor = am;
        scheduler = scheduler_;
    }

    @Override
    public void run() {
        scheduler.a(new l_(this));
    }
}
