/*
 * Funnels tracking calls into builders that a single-threaded executor adds, in call order, to the
 * batch queue, and also holds EventRecords handed over in memory. An upload takes two calls that
 * must pair up: getPendingEvents waits for queued adds, flushes, reads stored rows and appends
 * JSON for the in-memory records, remembering which JSON came from memory; markSent then drops
 * those records and deletes as many of the oldest stored rows as the rest of the accepted list
 * holds.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The log of events and enrollments waiting for upload: records are batched in memory, written to SQLite
 * every two seconds, read back for upload and deleted once the upload is accepted.
 */
final class EventTracker {
    static final String TAG = EventTracker.class.getSimpleName();

    final ApptimizeContext context;
    final MethodDispatcher processor;
    final ServiceHolder holder;
    final EventBatchQueue queue;
    /**
     * One thread, so tasks run one at a time in submission order; drain relies on this.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final EntryManager entries;
    // events handed over as records: sent with the next uploads until one is accepted or they are removed
    private final List<EventRecord> records = new ArrayList<EventRecord>();
    /**
     * Keyed by identity: markSent recognises only the exact JSONObject instances built by the
     * latest getPendingEvents.
     */
    private final Map<JSONObject, EventRecord> recordsInUpload = new IdentityHashMap<JSONObject, EventRecord>();
    /**
     * Config version sent with every enrollment update; -1 until resetEnrollments first sets it.
     */
    private int version = -1;

    EventTracker(ApptimizeContext context, ServiceHolder holder) {
        this.context = context;
        this.holder = holder;
        this.entries = new EntryManager(this, executor);
        this.queue = EventBatchQueue.start(holder, context, Threads.scheduler);
        MethodDispatcher dispatcher = null;
        try {
            dispatcher = new DispatcherBuilder(this)
                    .addMethod("", EventTracker.class.getDeclaredMethod("addEntry", RecordBuilder.class, EventBatchQueue.class))
                    .build(context.getProcess());
        } catch (NoSuchMethodException e) {
            // A missing method leaves processor null; construction still finishes.
            Logger.logErrorWithError(TAG, "no entry method", e);
        }
        this.processor = dispatcher;
        // Called last, once queue and processor are assigned.
        entries.ready();
    }

    void addEntry(RecordBuilder<?, ?> builder, EventBatchQueue store) {
        // Runs on the caller's thread, unlike the track methods, which go through the executor.
        EntryManager.addEntryNow(entries, builder, store);
    }

    void trackEvent(String name, EventType type, Map<String, Object> params) {
        entries.add(new ParamsBuilderImpl(RecordType.EVENT).setName(name).setTarget(type).setParams(params), queue);
    }

    void trackMapEvent(String name, Map<String, Object> params) {
        entries.add(new NamedParams().setName(name).setParams(params), queue);
    }

    void setUserId(String userId) {
        entries.add(new NamedBuilderImpl(RecordType.NAMED).setName(userId), queue);
    }

    void recordEnrollment(ValueRecord enrollment) {
        entries.add(TimedRecord.create().setTimestamp(System.currentTimeMillis()).setValueRecord(enrollment), queue);
    }

    void updateEnrollments(Set<Long> ids, List<? extends ValueRecord> enrollments) {
        // The enrollment list is copied at call time and the id set is not; version is read now,
        // on the calling thread.
        entries.add(new Items().setVersion(version).setIds(ids).setItems(new ArrayList<ValueRecord>(enrollments)), queue);
    }

    // a new config: version -1 marks a reset that drops the earlier enrollments
    void resetEnrollments(int version, Set<Long> ids, List<? extends ValueRecord> enrollments) {
        this.version = version;
        updateEnrollments(ids, enrollments);
    }

    synchronized void addRecords(Collection<EventRecord> added) {
        // These records bypass the queue and database and stay in memory until an accepted upload
        // removes them.
        records.addAll(added);
    }

    synchronized void removeRecords(Collection<EventRecord> removed) {
        records.removeAll(removed);
    }

    /**
     * Every record not yet accepted by the server, oldest first (waits for the records still being added).
     */
    List<JSONObject> getPendingEvents() {
        // Waiting for queued adds and then flushing lets the database read below see every record
        // tracked before this call.
        drain();
        queue.flush();
        List<JSONObject> pending;
        SessionDataSource session = holder.getService().open();
        try {
            pending = session.getRecords();
        } finally {
            session.endTransaction();
        }
        synchronized (this) {
            // Cleared on every call, so only the latest returned list can be passed to markSent.
            recordsInUpload.clear();
            for (EventRecord record : records) {
                JSONObject json = new JSONObject();
                try {
                    new ParamsBuilderImpl(RecordType.EVENT).setName(record.getName()).setTarget(record.getType())
                            .setParams(record.getProperties()).build().fillJson(json);
                    json.put(UploadRecord.TIME, record.getTimestamp());
                } catch (JSONException e) {
                    Logger.logErrorWithError(TAG, "record not read", e);
                    // A record that fails to convert is left out of this upload but stays in
                    // records for the next one.
                    continue;
                }
                recordsInUpload.put(json, record);
                // Appended after the stored rows, so database records come first in the returned
                // list.
                pending.add(json);
            }
        }
        return pending;
    }

    boolean hasPending() {
        // Cheapest checks first: in-memory records, then the batch queue, then a database count.
        drain();
        synchronized (this) {
            if (!records.isEmpty()) {
                return true;
            }
        }
        if (queue.size() > 0) {
            return true;
        }
        SessionDataSource session = holder.getService().open();
        try {
            return session.count() > 0;
        } finally {
            session.endTransaction();
        }
    }

    /**
     * Deletes the records an accepted upload carried: they are the oldest ones, since records are only appended.
     */
    void markSent(List<?> sent, HttpURLConnection connection) {
        int stored = 0;
        synchronized (this) {
            for (Object item : sent) {
                EventRecord record = recordsInUpload.remove(item);
                if (record == null) {
                    // Anything not mapped to an in-memory record counts as a stored row: with 5
                    // items sent, 2 of them from memory, stored is 3.
                    stored++;
                } else {
                    records.remove(record);
                }
            }
        }
        SQLiteDatabase db = holder.getService().getWritableDatabase();
        // Deletes the stored rows with the lowest ids, as many as were counted; with stored 0 the
        // LIMIT removes none.
        db.delete(DatabaseHelper.RECORDS, DatabaseHelper.ID + " IN (SELECT " + DatabaseHelper.ID + " FROM " + DatabaseHelper.RECORDS
                + " ORDER BY " + DatabaseHelper.ID + " LIMIT ?)", new String[] {String.valueOf(stored)});
        connection.disconnect();
    }

    void shutdown() {
        drain();
        queue.flush();
        // The queue is stopped only after the final drain and flush, and the executor is shut down
        // last.
        queue.stop();
        executor.shutdown();
    }

    private void drain() {
        // After shutdown there is nothing left to wait for.
        if (executor.isShutdown()) {
            return;
        }
        try {
            // An empty task on the single thread completes only after every earlier task has run.
            executor.submit(() -> { }).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without having waited.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Logger.logErrorWithError(TAG, "record not added", e);
        }
    }

    static final class NamedParams extends NamedParamsBuilder<NamedParams> {
        NamedParams() {
            super(RecordType.NAMED_EVENT);
        }

        @Override
        protected NamedParams self() {
            return this;
        }
    }

    static final class Items extends ItemsBuilder<Items> {
        Items() {
            super(RecordType.ITEMS);
        }

        @Override
        protected Items self() {
            return this;
        }
    }
}
