/*
 * run() writes one debug line with the loader's config under the Loader tag, then runs the
 * callback on the same thread.
 */
package com.apptimize;

/** Ends a fetch whose stored config holds no experiments. */
class FallbackRunnable implements Runnable {
    private final Loader loader;
    private final Runnable callback;

    FallbackRunnable(Loader loader, Runnable callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void run() {
        Logger.logDebug(Loader.TAG, "stored config holds no experiments: " + loader.getConfig());
        callback.run();
    }
}
