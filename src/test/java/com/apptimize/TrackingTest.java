package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final long VARIANT = 11;
    private final Context app = RuntimeEnvironment.getApplication();
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer();
    }

    @After
    public void tearDown() {
        FacadeReset.stop();
        server.close();
    }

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
        JSONObject config = new JSONObject().put("version", 1).put("endpoints", new JSONArray().put(server.url()))
                .put("nodes", new JSONArray().put(variant));
        Apptimize.runtime.c().logEntry(ConfigUpdate.fromJson(config, Apptimize.sdk));
        ApptimizeVar<String> title = new ApptimizeVar<>("title", "string", null, "plain");
        await(() -> "Blue".equals(title.value()));
        await(() -> Apptimize.metrics.getSnapshot().getVariantsById().containsKey(VARIANT));
    }

    private static Map<String, Double> metrics() {
        return Apptimize.metrics.getSnapshot().getVariantsById().get(VARIANT).metrics.getValues();
    }

    private static List<String> storedNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject record : Apptimize.runtime.c().eventTracker.getPendingEvents()) {
            if (RecordType.EVENT.getKey().equals(record.optString(Config2.TYPE))) {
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

        assertEquals(Double.valueOf(2), metrics().get("bought"));
        assertEquals(Double.valueOf(2.5), metrics().get("revenue"));
        assertEquals(List.of("bought", "bought", "revenue"), storedNames());

        // the app goes to the background, which saves the metrics, and later starts again
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Thread.sleep(3500);
        FacadeReset.stop();
        Apptimize.setup(app, "app-key");
        assertEquals(Double.valueOf(2), metrics().get("bought"));
        assertEquals(List.of("bought", "bought", "revenue"), storedNames());
    }

    @Test
    public void anUploadBringsThemToTheStandInAndLeavesNonePending() throws Exception {
        startEnrolled();
        Apptimize.track("bought");
        Apptimize.track("revenue", 2.5);

        server.setStatus(500);
        Apptimize.runtime.c().sendPendingData();
        assertTrue(server.received().isEmpty());
        assertTrue(Apptimize.runtime.c().eventTracker.hasPending());

        server.setStatus(200);
        Apptimize.runtime.c().sendPendingData();
        assertEquals(1, server.received().size());
        JSONObject upload = new JSONObject(server.received().get(0));
        assertEquals("app-key", upload.getString("appKey"));
        assertTrue(upload.getJSONObject("metrics").toString().contains("revenue"));
        assertTrue(upload.getJSONArray("records").toString().contains("bought"));
        assertFalse(Apptimize.runtime.c().eventTracker.hasPending());
    }

    @Test
    public void aNullEventNameIsRefused() throws Exception {
        startEnrolled();
        Apptimize.track(null);
        assertTrue(storedNames().isEmpty());
        try {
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
        props.put("", "button");
        Apptimize.track("tap", EventType.INTERACTION, props);
        props.put("", "");
        Apptimize.track("tap", EventType.VIEW, props);

        Map<String, Double> m = metrics();
        assertEquals(Double.valueOf(1), m.get("opened"));
        // a view event without properties has an empty name; its hidden property keys are all ""
        assertEquals(Double.valueOf(2), m.get("view."));
        assertEquals(Double.valueOf(1), m.get("interaction.buttonbutton"));
        assertFalse(m.containsKey("system.boot") || m.containsKey("boot"));
        assertEquals(List.of("opened", "tap", "boot", "tap", "tap"), storedNames());
    }

    @Test
    public void aTrackedValueAddsUpWhereASetValueReplaces() throws Exception {
        startEnrolled();
        Apptimize.track("revenue", 2);
        Apptimize.track("revenue", 3);
        Apptimize.setMetricValue("level", 2);
        Apptimize.setMetricValue("level", 3);

        assertEquals(Double.valueOf(5), metrics().get("revenue"));
        assertEquals(Double.valueOf(3), metrics().get("level"));
    }

    @Test
    public void recordsWaitInTheBatchUntilItIsFlushed() throws Exception {
        startEnrolled();
        EventTracker tracker = Apptimize.runtime.c().eventTracker;
        tracker.queue.stop();
        tracker.queue.flush();
        int stored = countStored(tracker);
        Apptimize.track("a");
        Apptimize.track("b");
        assertTrue(tracker.hasPending());

        assertEquals(2, tracker.queue.size());
        assertEquals(stored, countStored(tracker));
        tracker.queue.flush();
        assertEquals(0, tracker.queue.size());
        assertEquals(stored + 2, countStored(tracker));
        tracker.queue.flush();
        assertEquals(stored + 2, countStored(tracker));
    }

    private static int countStored(EventTracker tracker) {
        SessionDataSource session = tracker.holder.getService().open();
        try {
            return session.count();
        } finally {
            session.endTransaction();
        }
    }
}
