/*
 * Serializes record additions onto the executor it is given. The constructor seeds that executor
 * with a waiting task before anything else, so every later add runs behind it until ready releases
 * the latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 * Adds the event tracker's records to its batch queue, in order, on one worker thread.
 * The first task waits (up to a second) until the tracker is ready.
 */
final class EntryManager {
    final EventTracker owner;
    private final ExecutorService executor;
    private final CountDownLatch initLatch = new CountDownLatch(1);

    EntryManager(EventTracker owner, ExecutorService executor) {
        this.owner = owner;
        this.executor = executor;
        executor.execute(new LatchAwaitTask(this));
    }

    void ready() {
        initLatch.countDown();
    }

    void add(RecordBuilder<?, ?> builder, EventBatchQueue store) {
        // Only queues the work; the record reaches the store later, on the executor thread.
        executor.execute(new EntryAddTask(this, builder, store));
    }

    /**
     * Builds and stores on the calling thread right away; the built record must be an UploadRecord
     * or the cast throws.
     */
    static void addEntryNow(EntryManager manager, RecordBuilder<?, ?> builder, EventBatchQueue store) {
        store.add((UploadRecord) builder.build());
    }

    static CountDownLatch getInitLatch(EntryManager manager) {
        return manager.initLatch;
    }
}
