/*
 * When run, calls sendViews on the activityMonitor of the SchedulerRunnable it was made for.
 */
package com.apptimize;

/** Follow-up of a SchedulerRunnable, on the main thread: the monitor sends the hierarchy. */
class SendViewsTask implements Runnable {
    private final SchedulerRunnable owner;

    SendViewsTask(SchedulerRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activityMonitor.sendViews();
    }
}
