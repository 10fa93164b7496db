/*
 * Captures its arguments at construction and, when run, passes them unchanged to
 * ExperimentManager.logEventWithFlag on whatever thread runs the task.
 */
package com.apptimize;

/** Applies a config on ExperimentManager's callback queue. */
class LogEventTask implements Runnable {
    private final ExperimentManager manager;
    private final ConfigUpdate update;
    private final String userId;
    private final String customUserId;
    private final boolean force;

    LogEventTask(ExperimentManager manager, ConfigUpdate update, String userId, String customUserId, boolean force) {
        this.manager = manager;
        this.update = update;
        this.userId = userId;
        this.customUserId = customUserId;
        this.force = force;
    }

    @Override
    public void run() {
        manager.logEventWithFlag(update, userId, customUserId, force);
    }
}
