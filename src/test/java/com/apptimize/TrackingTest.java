/*
 * Drives event and metric tracking end to end through the facade against a local UploadServer.
 * startEnrolled sets up the SDK, hands over a one-variant config whose upload endpoint is that
 * server, and reads the variant's variable so the variant is enrolled. Tests then track events and
 * check where they land: the variant's metrics snapshot, the event tracker's pending records, and
 * the upload bodies the server received. await pumps the main looper while polling, since config
 * handling, flushing and uploads finish asynchronously, and every test starts and ends with the
 * facade stopped.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.apptimize.stubs.UploadServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Variant id used in the config and the key that metrics() looks up in the snapshot.
     */
    private static final long VARIANT = 11;
    private final Context app = RuntimeEnvironment.getApplication();
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        FacadeReset.stop();
        server = new UploadServer();
    }

    @After
    public void tearDown() {
        FacadeReset.stop();
        server.close();
    }

    /**
     * Up to 200 rounds of 25 ms, about five seconds, idling the main looper each round so work
     * posted to the main thread runs before the condition is checked.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    // setup, a config with one variant whose string variable the app then reads, which enrolls it
    private void startEnrolled() throws Exception {
        Apptimize.setup(app, "app-key");
        JSONObject value = new JSONObject().put("kind", "value").put("key", "title").put("type", "string").put("value", "Blue");
        JSONObject variant = new JSONObject().put("kind", "variant").put("id", VARIANT).put("experimentId", 1)
                .put("experimentName", "colors").put("variantName", "blue").put("values", new JSONArray().put(value));
        // The endpoint list points uploads at the local server.
        JSONObject config = new JSONObject().put("version", 1).put("endpoints", new JSONArray().put(server.url()))
                .put("nodes", new JSONArray().put(variant));
        Apptimize.runtime.getExperimentManager().logEntry(ConfigUpdate.fromJson(config, Apptimize.sdk));
        ApptimizeVar<String> title = new ApptimizeVar<>("title", "string", null, "plain");
        // Reading the variable is what enrolls; waiting for "Blue" confirms the config was applied
        // first.
        await(() -> "Blue".equals(title.value()));
        // Enrollment shows up as the variant in the metrics snapshot, which metrics() needs.
        await(() -> Apptimize.metrics.getSnapshot().getVariantsById().containsKey(VARIANT));
    }

    private static JSONObject metrics() {
        // Throws NullPointerException if the variant is not enrolled, so it is only called after
        // startEnrolled.
        return Apptimize.metrics.getSnapshot().getVariantsById().get(VARIANT).metrics.toJson();
    }

    private static List<String> storedNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject record : Apptimize.runtime.getExperimentManager().eventTracker.getPendingEvents()) {
            // Only EVENT records are collected; other pending records are skipped.
            if (RecordType.EVENT.getKey().equals(record.optString(UploadRecord.TYPE))) {
                names.add(record.getString("name"));
            }
        }
        return names;
    }

    @Test
    public void trackedEventsAndValuesLandInTheVariantAndTheRecordsAndSurviveARestart() throws Exception {
        startEnrolled();
        Apptimize.track("bought");
        Apptimize.track("bought");
        Apptimize.track("revenue", 2.5);

        // Two tracks of the same name add up to 2.
        assertEquals(2, metrics().getDouble("bought"), 0);
        assertEquals(2.5, metrics().getDouble("revenue"), 0);
        assertEquals(List.of("bought", "bought", "revenue"), storedNames());

        // the app ends and starts again; the upload that setup starts for pending records is refused, so they stay
        server.setStatus(500);
        FacadeReset.stop();
        Apptimize.setup(app, "app-key");
        // the records keep the events and the value; the saved metrics snapshot is written under hidden ("") keys
        assertEquals(List.of("bought", "bought", "revenue"), storedNames());
        // The value 2.5 is also still among the stored records after the restart.
        assertTrue(Apptimize.runtime.getExperimentManager().eventTracker.getPendingEvents().toString().contains("2.5"));
    }

    @Test
    public void anUploadBringsThemToTheStandInAndLeavesNonePending() throws Exception {
        server.setStatus(500);
        startEnrolled();
        Apptimize.track("bought");
        Apptimize.track("revenue", 2.5);
        ExperimentManager manager = Apptimize.runtime.getExperimentManager();

        // Attempts are counted first so the wait ends only on a new attempt, which the 500 status
        // refuses.
        int attempts = server.attempts();
        manager.dispatcher.uploadNow();
        await(() -> server.attempts() > attempts);
        // A refused upload leaves the server's received list empty and the records pending.
        assertTrue(server.received().isEmpty());
        assertTrue(manager.eventTracker.hasPending());

        server.setStatus(200);
        manager.dispatcher.uploadNow();
        // an upload built before the value was tracked may be accepted first: wait for the one that holds it
        await(() -> uploadWith("revenue") != null && !manager.eventTracker.hasPending());
        JSONObject upload = new JSONObject(uploadWith("revenue"));
        // The accepted body carries the app key, the variant's metrics keyed by its id as a
        // string, and the records array.
        assertEquals("app-key", upload.getString("appKey"));
        assertEquals(2.5, upload.getJSONObject("metrics").getJSONObject(String.valueOf(VARIANT)).getJSONObject("metrics")
                .getDouble("revenue"), 0);
        assertTrue(upload.getJSONArray("records").toString().contains("bought"));
    }

    private String uploadWith(String text) {
        // Returns the first received body containing the text, or null if none does.
        return server.received().stream().filter(upload -> upload.contains(text)).findFirst().orElse(null);
    }

    @Test
    public void aNullEventNameIsRefused() throws Exception {
        startEnrolled();
        Apptimize.track(null);
        Apptimize.track(null, 1.0);
        Apptimize.setMetricValue(null, 2.0);
        // Null names are dropped by both track overloads and setMetricValue: no record and no
        // "null" metric.
        assertTrue(storedNames().isEmpty());
        assertFalse(metrics().has("null"));
        // the metrics still serialize, so a later event is uploaded
        Apptimize.track("good");
        Apptimize.runtime.getExperimentManager().dispatcher.uploadNow();
        await(() -> uploadWith("good") != null && !Apptimize.runtime.getExperimentManager().eventTracker.hasPending());
        try {
            // The typed overload throws NullPointerException for a null name instead, and still
            // stores nothing.
            Apptimize.track(null, EventType.CUSTOM, Collections.emptyMap());
            fail();
        } catch (NullPointerException expected) {
            assertTrue(storedNames().isEmpty());
        }
    }

    @Test
    public void typedEventsAreNamedByTheirKindAndProperties() throws Exception {
        startEnrolled();
        Map<String, Object> props = new HashMap<>();
        Apptimize.track("opened", EventType.CUSTOM, props);
        Apptimize.track("tap", EventType.VIEW, props);
        Apptimize.track("boot", EventType.SYSTEM, props);
        // The same map is mutated between calls, so the "" entry changes the names of the typed
        // events that follow.
        props.put("", "button");
        Apptimize.track("tap", EventType.INTERACTION, props);
        props.put("", "");
        Apptimize.track("tap", EventType.VIEW, props);

        JSONObject m = metrics();
        assertEquals(1, m.getDouble("opened"), 0);
        // a view event without properties has an empty name; its hidden property keys are all ""
        assertEquals(2, m.getDouble("view."), 0);
        // A single "" -> "button" property yields the metric "interaction.buttonbutton".
        assertEquals(1, m.getDouble("interaction.buttonbutton"), 0);
        // SYSTEM events add no metric under either name, yet they are still stored as records.
        assertFalse(m.has("system.boot") || m.has("boot"));
        // Records keep the names as passed, whatever the event type.
        assertEquals(List.of("opened", "tap", "boot", "tap", "tap"), storedNames());
    }

    @Test
    public void aTrackedValueAddsUpWhereASetValueReplaces() throws Exception {
        startEnrolled();
        Apptimize.track("revenue", 2);
        Apptimize.track("revenue", 3);
        Apptimize.setMetricValue("level", 2);
        Apptimize.setMetricValue("level", 3);

        // track sums 2 + 3 = 5, while setMetricValue keeps only the last value, 3.
        assertEquals(5, metrics().getDouble("revenue"), 0);
        assertEquals(3, metrics().getDouble("level"), 0);
    }

    @Test
    public void recordsWaitInTheBatchUntilItIsFlushed() throws Exception {
        startEnrolled();
        EventTracker tracker = Apptimize.runtime.getExperimentManager().eventTracker;
        // With the timed flush stopped, records stay in the queue until flush is called by hand.
        tracker.queue.stop();
        // a timed flush already running ends first: Threads.scheduler runs one task at a time
        Threads.scheduler.submit(() -> { }).get();
        // Records are already pending from startEnrolled; flushing them gives a steady baseline
        // for stored.
        assertTrue(tracker.hasPending());
        tracker.queue.flush();
        int stored = countStored(tracker);
        Apptimize.track("a");
        Apptimize.track("b");
        assertTrue(tracker.hasPending());

        // Other records may be queued with the two events, so the count is read rather than
        // assumed.
        int queued = tracker.queue.size();
        assertTrue(queued >= 2);
        // Nothing reaches storage before the flush.
        assertEquals(stored, countStored(tracker));
        tracker.queue.flush();
        assertEquals(0, tracker.queue.size());
        assertEquals(stored + queued, countStored(tracker));
        // Flushing an empty queue stores nothing more.
        tracker.queue.flush();
        assertEquals(stored + queued, countStored(tracker));
    }

    private static int countStored(EventTracker tracker) {
        // The session is ended in finally, so the transaction closes even if count throws.
        SessionDataSource session = tracker.holder.getService().open();
        try {
            return session.count();
        } finally {
            session.endTransaction();
        }
    }
}
