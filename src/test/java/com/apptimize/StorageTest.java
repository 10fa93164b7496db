/*
 * Robolectric tests of the storage layer. All of them share one primary database, opened lazily
 * through a LazyDatabaseHolder and closed after each test. They check that
 * ExperimentStateManager's last version survives a reopened database, and that PersistentSettings
 * merges delayed saves into one write and writes nothing when disabled. They check that an unset
 * setting removes its stored value and that PreferenceStore values outlive its singleton. They
 * also check that EventBatchQueue records are read back in order and that an uncommitted
 * EventWriter leaves none. Reads go through sessions that always end their transaction in a
 * finally block.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ApptimizeContext sdk = new ApptimizeContext(app, null);
    /**
     * JUnit creates a new instance for each test, so each test gets its own holder and service.
     */
    private final ServiceHolder holder = new LazyDatabaseHolder(app, DatabaseType.PRIMARY, Threads.threadPool);

    @After
    public void closeDatabase() {
        // Closing in @After releases the database even when an assertion failed.
        holder.getService().close();
    }

    /** A setting whose saves are counted by the Lifecycle that PersistentSettings tells after each write. */
    private static class Counted implements Lifecycle, Setting<Long> {
        /**
         * Incremented in flush, once per completed write; it is atomic because delayed saves may
         * run on another thread.
         */
        final AtomicInteger saves = new AtomicInteger();
        /**
         * value is what gets saved; setting it to null makes isUnset true.
         */
        Long value = 7L;
        /**
         * Receives what loadAll reads back; it stays null until apply is called.
         */
        Long applied;

        public long getVersion() { return 0; }
        public void start() { }
        public void stop() { }
        public void flush() { saves.incrementAndGet(); }
        public String getKey() { return "counted"; }
        public void apply(Long v) { applied = v; }
        public boolean isUnset() { return value == null; }
        public Long getValue() { return value; }
    }

    private PersistentSettings settings(Counted counted) {
        // counted serves both as the Lifecycle told after each write and as the one registered
        // setting, stored with longStore.
        PersistentSettings settings = new PersistentSettings(counted, holder, sdk);
        settings.addEntry(PersistentSettings.longStore, counted);
        return settings;
    }

    /**
     * Returns silently on timeout, so the caller's assertion catches the shortfall.
     */
    private static void waitFor(AtomicInteger count, int expected, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (count.get() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private String stored(String key) {
        // Each lookup opens its own session and ends its transaction in finally, so no transaction
        // stays open between polls.
        SessionDataSource session = holder.getService().open();
        try {
            return session.lookup(key);
        } finally {
            session.endTransaction();
        }
    }

    @Test
    public void stateOfExperimentManager2SurvivesARestart() throws Exception {
        // Only the last uploaded version survives: the snapshot's JSON keys are hidden strings, all "" (see report).
        ExperimentStateManager metrics = new ExperimentStateManager(holder, sdk);
        // An empty snapshot with version 41 is enough, because only the version is checked after
        // the restart.
        metrics.update(new ExperimentStateSnapshot(new HashMap<Long, Variant>(), new ArrayList<Variant>(), 41));
        metrics.trackAdd("clicks", 2);
        metrics.stop();
        String key = new VersionEntry(metrics).getKey();
        // The write finishes asynchronously, so this polls for the VersionEntry key for up to 10
        // seconds before reopening.
        for (long end = System.currentTimeMillis() + 10000; stored(key) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }

        // A new holder and manager read the same database as a restarted process would.
        ServiceHolder reopened = new LazyDatabaseHolder(app, DatabaseType.PRIMARY, Threads.threadPool);
        ExperimentStateManager restarted = new ExperimentStateManager(reopened, sdk);
        // The service is closed before getLastVersion, so the constructor must already have read
        // the version.
        reopened.getService().close();
        assertEquals(41, restarted.getLastVersion());
    }

    @Test
    public void savesWithinTheDelayAreWrittenOnce() throws Exception {
        Counted counted = new Counted();
        PersistentSettings settings = settings(counted);
        // Saves requested before a pending save runs are merged, so these three calls must produce
        // a single write.
        settings.saveAfterDelay(150);
        settings.saveAfterDelay(300);
        settings.saveAfterDelay(200);
        waitFor(counted.saves, 1, 5000);
        // The extra 400 ms catches any second write that one of the later delays might have
        // scheduled.
        Thread.sleep(400);
        assertEquals(1, counted.saves.get());

        Counted reader = new Counted();
        // A fresh PersistentSettings on the same holder reads back the saved 7.
        settings(reader).loadAll();
        assertEquals(Long.valueOf(7), reader.applied);
    }

    @Test
    public void disabledSettingsWriteNothing() throws Exception {
        Counted counted = new Counted();
        PersistentSettings settings = settings(counted);
        // After disable, neither saveAll nor a zero-delay save may write.
        settings.disable();
        settings.saveAll();
        settings.saveAfterDelay(0);
        Thread.sleep(200);
        assertEquals(0, counted.saves.get());

        Counted reader = new Counted();
        settings(reader).loadAll();
        // Nothing was stored, so applied stays null.
        assertNull(reader.applied);

        // Disabling the process blocks saves even from a new PersistentSettings that was never
        // disabled itself.
        sdk.getProcess().disable();
        settings(counted).saveAll();
        assertEquals(0, counted.saves.get());
    }

    @Test
    public void anUnsetSettingIsRemoved() throws Exception {
        Counted counted = new Counted();
        settings(counted).saveAll();
        // A null value makes isUnset true, so the second save removes the key instead of writing
        // it.
        counted.value = null;
        settings(counted).saveAll();
        Counted reader = new Counted();
        // Preset to 1: the null asserted below shows that loadAll applied null for the removed
        // key, since skipping it would leave 1.
        reader.applied = 1L;
        settings(reader).loadAll();
        assertNull(reader.applied);
    }

    @Test
    public void aPreferenceIsReadBackByAFreshStore() throws Exception {
        // The singleton field is reached by reflection, so it can be cleared for a fresh store and
        // put back for other tests.
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object before = instance.get(null);
        PreferenceStore.init(sdk);
        PreferenceStore.getInstance().putString(app, "s", "text");
        PreferenceStore.getInstance().putLong(app, "l", 12L);
        PreferenceStore.getInstance().putBoolean(app, "b", true);

        // Clearing the field makes init build a new store, which must read the values from storage
        // and not from memory.
        instance.set(null, null);
        PreferenceStore.init(new ApptimizeContext(app, null));
        PreferenceStore fresh = PreferenceStore.getInstance();
        assertEquals("text", fresh.getString(app, "s", null));
        assertEquals(12L, fresh.getLong(app, "l", 0));
        assertTrue(fresh.getBoolean(app, "b", false));
        fresh.clear(app);
        assertNull(fresh.getString(app, "s", null));
        instance.set(null, before);
    }

    private static UploadRecord named(String name) {
        // Builds a NAMED record whose name field the read checks compare.
        return new NamedBuilderImpl(RecordType.NAMED).setName(name).build();
    }

    @Test
    public void recordsOfASessionAreCountedAndReadInOrder() throws Exception {
        EventBatchQueue queue = EventBatchQueue.start(holder, sdk, Threads.scheduler);
        queue.add(named("first"));
        queue.add(named("second"));
        queue.add(named("third"));
        // flush runs before stop, so all three records are written before the session reads them.
        queue.flush();
        queue.stop();

        SessionDataSource session = holder.getService().open();
        try {
            // getRecords keeps insertion order, and getRecord returns the oldest record.
            assertEquals(3, session.count());
            List<JSONObject> records = session.getRecords();
            assertEquals("first", records.get(0).getString("name"));
            assertEquals("second", records.get(1).getString("name"));
            assertEquals("third", records.get(2).getString("name"));
            assertEquals("first", session.getRecord().getString("name"));
        } finally {
            session.endTransaction();
        }
    }

    @Test
    public void aRolledBackSessionLeavesNoRecords() {
        EventWriter writer = holder.getService().openWriter();
        List<UploadRecord> records = new ArrayList<UploadRecord>();
        records.add(named("lost"));
        // Closing the writer without a commit rolls back the write, so no record is kept.
        writer.write(records);
        writer.close();

        SessionDataSource session = holder.getService().open();
        try {
            assertEquals(0, session.count());
            // On an empty store, getRecord returns null and getRecords returns an empty list.
            assertNull(session.getRecord());
            assertTrue(session.getRecords().isEmpty());
        } finally {
            session.endTransaction();
        }
    }
}
