package com.apptimize;

/** The CallbackRunnable of a config read back from storage (Loader.fetchConfig). */
class ObserverDispatchTask extends CallbackRunnable {
    ObserverDispatchTask(ObserverList<Observer> observers, Runnable callback, MetaData update) {
        super(observers, callback, update);
    }
}
