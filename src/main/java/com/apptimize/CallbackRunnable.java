/*
 * Runnable that passes one update to every observer in the list and then runs the given step.
 */
package com.apptimize;

/** Tells the observers of a config, then runs the step that applies it. */
class CallbackRunnable implements Runnable {
    private final ObserverList<Observer> observers;
    private final Runnable callback;
    private final MetaData update;

    CallbackRunnable(ObserverList<Observer> observers, Runnable callback, MetaData update) {
        this.observers = observers;
        this.callback = callback;
        this.update = update;
    }

    @Override
    public void run() {
        // All observers are told before callback runs, so none of them sees the config after it
        // has been applied.
        for (Observer observer : observers) {
            observer.onUpdate(update);
        }
        callback.run();
    }
}
