package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * The watchdog thread: posts a tick to the main thread each interval and reports the threads' stacks
 * when the main thread has not run the previous tick.
 */
class Counter extends Thread {
    private volatile int count = 0;
    private final AnrWatchdog watchdog;
    private final int interval;

    Counter(AnrWatchdog watchdog, int interval) {
        this.watchdog = watchdog;
        this.interval = interval;
    }

    static int getCount(Counter counter) {
        return counter.count;
    }

    static void setCount(Counter counter, int count) {
        counter.count = count;
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        boolean reported = false;
        while (!isInterrupted()) {
            int before = count;
            mainHandler.post(new CounterIncrementTask(this));
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            if (count != before) {
                reported = false;
            } else if (!reported) {
                reported = true;
                AnrWatchdog.config.getErrorReporter().report(StoreType.ANR, AnrWatchdog.dumpThreadStacks(this));
            }
        }
    }
}
