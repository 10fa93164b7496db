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
        Log2.logDebug(Loader.TAG, String.valueOf(loader.getConfig() != null));
        callback.run();
    }
}
