/*
 * Holds a ReentrantLock that stop() takes and execute() releases. ReentrantLock belongs to the
 * thread that locked it, so execute() must run on the thread that called stop(), after it.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The in-process lock around the preference work: stop() takes it, execute() gives it back.
 */
class MemoryStorage extends BackgroundTask {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void execute() {
        lock.unlock();
    }

    @Override
    public void stop() {
        lock.lock();
    }
}
