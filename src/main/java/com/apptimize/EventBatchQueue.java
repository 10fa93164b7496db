/*
 * Buffers UploadRecords in memory and writes them in batches. start schedules a PersistTask every
 * 2000 ms after an initial 2000 ms delay, and flush opens a writer from the service holder, writes
 * every pending record, commits and clears the buffer. Most operations first call checkState on
 * the context's process. stop cancels the schedule without interrupting a run already in progress.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBatchQueue {
    private final ServiceHolder sessionFactory;
    private ApptimizeContext sessionConfig;
    private final List<UploadRecord> pending = new LinkedList<UploadRecord>();
    private ScheduledFuture<?> flushFuture;

    private EventBatchQueue(ServiceHolder sessionFactory, ApptimizeContext sessionConfig) {
        this.sessionFactory = sessionFactory;
        this.sessionConfig = sessionConfig;
    }

    /**
     * The queue is built before scheduling so that PersistTask receives this instance, and the
     * future is kept for stop.
     */
    public static EventBatchQueue start(ServiceHolder sessionFactory, ApptimizeContext sessionConfig, ScheduledExecutorService service) {
        EventBatchQueue queue = new EventBatchQueue(sessionFactory, sessionConfig);
        queue.flushFuture = service.scheduleWithFixedDelay(new PersistTask(sessionConfig, queue), 2000, 2000, TimeUnit.MILLISECONDS);
        return queue;
    }

    public synchronized void stop() {
        flushFuture.cancel(false);
    }

    public synchronized void add(UploadRecord record) {
        sessionConfig.getProcess().checkState();
        pending.add(record);
    }

    public synchronized int size() {
        sessionConfig.getProcess().checkState();
        return pending.size();
    }

    public synchronized void flush() {
        sessionConfig.getProcess().checkState();
        // Pending records are cleared only after commit returns. If write or commit throws, the
        // writer is still closed and the records stay queued for a later flush.
        if (!pending.isEmpty()) {
            EventWriter writer = sessionFactory.getService().openWriter();
            try {
                writer.write(pending);
                writer.commit();
            } finally {
                writer.close();
            }
            pending.clear();
        }
    }

    /**
     * Writes the pending records into a writer the caller owns, without committing, closing or
     * clearing them.
     */
    public void flushTo(EventWriter writer) {
        sessionConfig.getProcess().checkState();
        if (!pending.isEmpty()) {
            writer.write(pending);
        }
    }

    public void clear() {
        sessionConfig.getProcess().checkState();
        pending.clear();
    }
}
