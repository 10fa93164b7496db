/*
 * A Runnable that logs the stored reason under ExperimentManager's tag, then calls the manager's
 * notifyItemListeners; both happen only when it is run.
 */
package com.apptimize;

/** After a refresh caused by changed attributes: tells the item listeners. */
class AttributeChangeCallback implements Runnable {
    private final ExperimentManager manager;
    private final String reason;

    AttributeChangeCallback(ExperimentManager manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    public void run() {
        Logger.logDebug(ExperimentManager.TAG, reason);
        manager.notifyItemListeners();
    }
}
