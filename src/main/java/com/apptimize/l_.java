package com.apptimize;

/** Follow-up of a SchedulerRunnable, on the main thread: the monitor sends the hierarchy. */
class l_ implements Runnable {
    private final SchedulerRunnable owner;

    l_(SchedulerRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activityMonitor.sendViews();
    }
}
