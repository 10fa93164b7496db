package com.apptimize;

/**
 * Runs every task held by the refresher's owner.
 */
class CallbackRunner implements Runnable {
    final er refresher;

    CallbackRunner(er r) {
        refresher = r;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        for (v task : refresher.this$0.k) {
            task.a();
        }
    }
}
