/*
 * Keeps at most one pending timer future. Every schedule cancels the previous future and bumps
 * generation, and run drops any firing whose generation is stale. runLock makes runs serial while
 * the object's monitor guards the fields. After each run the next one is scheduled from lastRun,
 * unless another thread asked for a schedule during the run.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task periodically: Threads.scheduler times it, Threads.threadPool runs it (one run at a time) so that a slow
 * server holds up no other timer; a run that a later schedule replaced is skipped. The first run comes one interval
 * after the last sync (at once if there was none), each later one an interval after the previous run.
 */
public class RefreshScheduler {
    private final SyncClock clock;
    private final Runnable task;
    /**
     * Null until the first run when no sync is known, which makes scheduleNext fire at once.
     */
    private Long lastRun;
    private long interval = ServerState.DEFAULT_ALLOWED_INTERVAL;
    private boolean started;
    private boolean cancelled;
    private ScheduledFuture<?> future;
    private final Object runLock = new Object();
    /**
     * Counts schedule calls; only the firing that carries the latest count runs the task.
     */
    private int generation;
    private Thread runner;
    // a schedule asked for from another thread (checkSync) while the task ran: it stands after the run
    private boolean requested;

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
        // With lastRun 1000, interval 600000 and now 300000 the delay is 301000; an overdue run
        // clamps to 0.
        schedule(lastRun == null ? 0 : Math.max(0, lastRun + interval - clock.now()));
    }

    private void schedule(long delay) {
        if (cancelled) {
            return;
        }
        // A call from the running thread is the normal rescheduling. A call from any other thread
        // sets requested, so the finally block keeps that schedule instead of replacing it.
        if (runner != null && runner != Thread.currentThread()) {
            requested = true;
        }
        if (future != null) {
            future.cancel(false);
        }
        final int scheduled = ++generation;
        // The scheduler thread only times the run and the pool thread does the work, so a long
        // task holds up no other timer.
        future = Threads.scheduler.schedule(() -> Threads.threadPool.execute(() -> run(scheduled)), delay,
                TimeUnit.MILLISECONDS);
    }

    private void run(int scheduled) {
        synchronized (runLock) {
            synchronized (this) {
                // A newer schedule replaced this one, so this firing is skipped.
                if (scheduled != generation) {
                    return;
                }
                // Stamped before the task runs, so the next interval counts from the start of this
                // run.
                lastRun = clock.now();
                runner = Thread.currentThread();
            }
            try {
                // The finally block reschedules even when the task throws, so one failure does not
                // stop the cycle.
                task.run();
            } finally {
                synchronized (this) {
                    runner = null;
                    if (!requested) {
                        scheduleNext();
                    }
                    requested = false;
                }
            }
        }
    }
}
