package com.apptimize;

/**
 * Stamps owner.lastRunMillis under the owner's lock, then runs the wrapped runnable outside the
 * lock, so the stamp is set even if the runnable throws.
 */
class TimestampingRunnable implements Runnable {
    final TimedExecutor owner;
    final Runnable runnable;

    TimestampingRunnable(TimedExecutor owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (owner) {
            owner.lastRunMillis = System.currentTimeMillis();
        }
        runnable.run();
    }
}
