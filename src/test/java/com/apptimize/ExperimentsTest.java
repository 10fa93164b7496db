/*
 * Checks how an applied config decides which variant runs, what variables and feature flags read,
 * what listeners and test info report, and how variant metrics are kept. The facade is set up with
 * no server URLs, so no config arrives from the network. Tests build configs with the value(),
 * variant() and config() helpers and hand them straight to the experiment manager through apply().
 * Block records which of its methods ran, and waitFor() polls a condition; the config-fetch and
 * dashboard tests use both as well.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The code block of the tests: records which of its methods ran. */
    public static class Block extends ApptimizeTest {
        /**
         * Synchronized so the test thread can read entries added on other threads.
         */
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void variation2() {
            ran.add("variation2");
        }

        /**
         * This method exists and could run, but its throws clause is expected to make the facade
         * refuse it and run the baseline.
         */
        public void declaresChecked() throws Exception {
            ran.add("declaresChecked");
        }

        /**
         * Throws an unchecked exception, which the test expects to reach the caller of runTest.
         */
        public void fails() {
            throw new IllegalStateException("from the variant");
        }
    }

    @Before
    public void setUp() {
        // No server URLs are given, so every config comes from apply().
        Apptimize.setup(app, "app-key");
    }

    @After
    public void tearDown() {
        FacadeReset.stop();
    }

    private static JSONObject value(String kind, String key, String type, Object value) throws Exception {
        JSONObject json = new JSONObject().put("kind", kind).put("key", key).put("value", value);
        // A null type leaves the key out, as the code entries do; value entries carry a type.
        return type == null ? json : json.put("type", type);
    }

    private static JSONObject variant(long id, String experiment, String name, JSONObject... values) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject v : values) {
            array.put(v);
        }
        // Every variant belongs to experiment 1; the experiment name is what the assertions group
        // them by.
        return new JSONObject().put("id", id).put("experimentId", 1).put("experimentName", experiment)
                .put("variantName", name).put("values", array);
    }

    private static JSONObject config(int version, JSONObject... variants) throws Exception {
        JSONArray nodes = new JSONArray();
        for (JSONObject v : variants) {
            nodes.put(v);
        }
        return new JSONObject().put("version", version).put("nodes", nodes);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 10 seconds instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // hands the config to ExperimentManager as the config fetch does (Loader applies it at once)
    private static void apply(JSONObject json) throws Exception {
        ExperimentManager manager = Apptimize.runtime.getExperimentManager();
        manager.logEvent(ConfigUpdate.fromJson(json, Apptimize.sdk), "user", null);
        // The version check fails if logEvent returned before the config took effect.
        assertEquals(json.getInt("version"), manager.getExperimentState().getProfile().getUpdate().getVersion());
    }

    private static JSONObject twoVariantTest() throws Exception {
        // Two variants of one experiment, neither with rules; A is listed first, so A is the one
        // chosen.
        return config(1,
                variant(11, "exp", "A", value("code", "block", null, "variation1")),
                variant(12, "exp", "B", value("code", "block", null, "variation2")));
    }

    @Test
    public void codeBlockRunsTheChosenVariantMethod() throws Exception {
        // A's rule never holds (a rule with the code's "" keys cannot name an attribute), so B is chosen
        JSONObject gated = variant(11, "exp", "A", value("code", "block", null, "variation1"))
                .put("userFilters", new JSONArray().put(new JSONObject()));
        apply(config(1, gated, variant(12, "exp", "B", value("code", "block", null, "variation2")),
                variant(13, "exp", "C", value("code", "block", null, "baseline"))));
        // C names baseline, so a baseline run here would mean neither A nor B applied; B holds
        // first, so C is never reached.
        Block block = new Block();
        Apptimize.runTest("block", block);
        // one variant per experiment: the first whose rules hold
        assertEquals(Collections.singletonList("variation2"), block.ran);

        // while a variant id is forced (VariantTask), just the forced variant applies, whatever its rules
        Apptimize.forceVariant(11);
        Block forced = new Block();
        Apptimize.runTest("block", forced);
        assertEquals(Collections.singletonList("variation1"), forced.ran);
    }

    @Test
    public void codeBlockRunsBaselineWithoutConfig() {
        Block block = new Block();
        // With no config applied, only the baseline runs.
        Apptimize.runTest("block", block);
        assertEquals(Collections.singletonList("baseline"), block.ran);
    }

    @Test
    public void variableTakesTheVariantValueAndItsDefaultOnTypeMismatch() throws Exception {
        // a value whose own rule does not hold is left out of an applying variant
        JSONObject gated = value("value", "farewell", "string", "bye").put("userFilters", new JSONArray().put(new JSONObject()));
        apply(config(1, variant(11, "exp", "A", value("value", "greeting", "string", "hello"), gated)));
        // Variant A has no rules, so its greeting applies.
        assertEquals("hello", new ApptimizeVar<String>("greeting", "string", null, "dflt").value());
        assertEquals("none", new ApptimizeVar<String>("farewell", "string", null, "none").value());
        int before = Apptimize.sdk.getErrorReporter().getCount(StoreType.C);
        // Reading the string value as an int falls back to the default 7 and counts as one C-type
        // error report.
        assertEquals(Integer.valueOf(7), new ApptimizeVar<Integer>("greeting", "int", null, 7).value());
        assertEquals(before + 1, Apptimize.sdk.getErrorReporter().getCount(StoreType.C));
        // A key absent from the config yields its default.
        assertEquals("other", new ApptimizeVar<String>("missing", "string", null, "other").value());
    }

    @Test
    public void featureFlagIsOnOnlyWhereTheConfigTurnsItOn() throws Exception {
        // the flag's type name is one of the hidden strings, so "" is what a boolean variable carries
        apply(config(1, variant(11, "exp", "A", value("value", "newCheckout", "", true))));
        assertTrue(Apptimize.isFeatureFlagOn("newCheckout"));
        // A key absent from every variant reads as off.
        assertFalse(Apptimize.isFeatureFlagOn("oldCheckout"));
    }

    @Test
    public void listenersHearTheConfigAndOneEnrollmentAndTestInfoListsIt() throws Exception {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                heard.add(experimentName + "/" + variantName + "/" + firstRun);
            }
        });
        final List<String> processed = Collections.synchronizedList(new ArrayList<String>());
        Apptimize.addOnExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                processed.add("config");
            }
        });
        // A and B have no rules, so A, listed first, is the enrollment.
        apply(twoVariantTest());
        Apptimize.runTest("block", new Block());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !heard.isEmpty() && !processed.isEmpty();
            }
        });
        // The short extra wait lets any late duplicate callback arrive, so the single-entry check
        // proves exactly one enrollment, with firstRun true.
        Thread.sleep(200);
        assertEquals(Collections.singletonList("exp/A/true"), heard);

        Map<String, ApptimizeTestInfo> info = Apptimize.getTestInfo();
        assertEquals(1, info.size());
        ApptimizeTestInfo test = info.get("exp");
        assertEquals("A", test.getEnrolledVariantName());
        // Test info carries the enrolled variant's name and id, participation after runTest, and
        // an enrollment date.
        assertEquals(Long.valueOf(11), test.getEnrolledVariantId());
        assertTrue(test.userHasParticipated());
        assertNotNull(test.getTestEnrolledDate());
    }

    @Test
    public void variantMethodIsRefusedWhenMissingOrDeclaringCheckedExceptions() throws Exception {
        apply(config(1,
                variant(11, "e1", "A", value("code", "missing", null, "noSuchMethod")),
                variant(21, "e2", "A", value("code", "checked", null, "declaresChecked")),
                variant(31, "e3", "A", value("code", "failing", null, "fails"))));
        Block missing = new Block();
        Apptimize.runTest("missing", missing);
        // Block has no such method, so the baseline runs instead.
        assertEquals(Collections.singletonList("baseline"), missing.ran);

        Block checked = new Block();
        Apptimize.runTest("checked", checked);
        // declaresChecked exists but declares Exception, and it is refused just like a missing
        // method.
        assertEquals(Collections.singletonList("baseline"), checked.ran);

        // a RuntimeException of the variant method reaches the caller
        try {
            Apptimize.runTest("failing", new Block());
            // This AssertionError is thrown inside the try but not caught, because only
            // IllegalStateException is caught, so it fails the test if runTest returns normally.
            throw new AssertionError("no exception");
        } catch (IllegalStateException e) {
            assertEquals("from the variant", e.getMessage());
        }
    }

    @Test
    public void removingAVariantClearsItsMetrics() throws Exception {
        ExperimentStateManager metrics = Apptimize.metrics;
        // A variant built from a parsed config's event is applied directly to the metrics store,
        // with an empty second list.
        SessionEvent event = ConfigUpdate.fromJson(config(1, variant(11, "exp", "A")), Apptimize.sdk).getVariant(11);
        Map<Long, Variant> byId = new HashMap<>();
        byId.put(11L, Variant.create(event));
        metrics.apply(byId, new ArrayList<Variant>());
        // trackAdd("clicks", 2) shows up as 2.0 in the variant's metrics JSON.
        metrics.trackAdd("clicks", 2);
        assertEquals(2.0, metrics.getSnapshot().getVariantsById().get(11L).metrics.toJson().getDouble("clicks"), 0);

        // removing the variant's tracking clears its metrics
        metrics.remove(11L);
        // The variant stays in the snapshot, so get(11L) is not null, but its metrics JSON is
        // empty.
        assertEquals(0, metrics.getSnapshot().getVariantsById().get(11L).metrics.toJson().length());
    }
}
