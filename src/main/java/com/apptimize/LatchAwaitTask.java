/*
 * Blocks the running thread for up to one second on the EntryManager's init latch, then continues
 * whether or not the latch opened.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class LatchAwaitTask implements Runnable {
    final EntryManager manager;

    LatchAwaitTask(EntryManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            EntryManager.getInitLatch(manager).await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so that code running after this task can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
