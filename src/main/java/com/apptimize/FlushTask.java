/*
 * Runnable that calls flush on the given ContextHelper, so a flush can be queued as a task.
 */
package com.apptimize;

/**
 * Task that flushes the ContextHelper.
 */
class FlushTask implements Runnable {
    final ContextHelper helper;

    FlushTask(ContextHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.flush();
    }
}
