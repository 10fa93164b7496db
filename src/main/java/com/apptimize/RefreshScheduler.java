package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task periodically on Threads.scheduler: the first run comes one interval after the last sync (at once if
 * there was none), each later one an interval after the previous run.
 */
public class RefreshScheduler implements Runnable {
    private final SyncClock clock;
    private final Runnable task;
    private Long lastRun;
    private long interval = ServerState.DEFAULT_ALLOWED_INTERVAL;
    private boolean started;
    private boolean cancelled;
    private ScheduledFuture<?> future;

    RefreshScheduler(SyncClock clock, Runnable task, Long lastSync) {
        this.clock = clock;
        this.task = task;
        this.lastRun = lastSync;
    }

    public synchronized void start() {
        started = true;
        scheduleNext();
    }

    public synchronized void setInterval(long interval) {
        this.interval = interval;
        if (started) {
            scheduleNext();
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
    }

    public synchronized void scheduleNow() {
        schedule(0);
    }

    private void scheduleNext() {
        schedule(lastRun == null ? 0 : Math.max(0, lastRun + interval - clock.now()));
    }

    private void schedule(long delay) {
        if (cancelled) {
            return;
        }
        if (future != null) {
            future.cancel(false);
        }
        future = Threads.scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        synchronized (this) {
            lastRun = clock.now();
        }
        try {
            task.run();
        } finally {
            synchronized (this) {
                scheduleNext();
            }
        }
    }
}
