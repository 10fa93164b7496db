/*
 * Robolectric tests of the attribute groups, the customer user id and the interval properties, run
 * through the public setup facade. Each test starts and ends with FacadeReset.stop, so setup state
 * never leaks between tests. A restart is simulated by stopping and calling setup again. The
 * restart test serves its config from a temporary file through a local ConfigServer.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.apptimize.stubs.ConfigServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so a failing test cannot leave a running instance
     * behind.
     */
    @Before
    @After
    public void reset() {
        FacadeReset.stop();
    }

    @Test
    public void attributesAreSetReadAndClearedPerGroup() {
        Apptimize.setup(app, "app-key");
        Apptimize.setUserAttribute("age", 30);
        // A map set as a whole group reads back equal to itself.
        Map<String, Object> customer = new HashMap<>();
        customer.put("plan", "gold");
        customer.put("seats", 4);
        Apptimize.setAttributes(AttributeGroup.CUSTOMER, customer);
        // The same key in another group stays separate from the user's age.
        Apptimize.setAttribute(AttributeGroup.SESSION, "age", "session-age");

        assertEquals(30, Apptimize.getAttributes(AttributeGroup.USER).get("age"));
        assertEquals(customer, Apptimize.getAttributes(AttributeGroup.CUSTOMER));
        assertEquals("session-age", Apptimize.getAttributes(AttributeGroup.SESSION).get("age"));

        // Clearing one group leaves the other groups untouched.
        Apptimize.clearAttributes(AttributeGroup.USER);
        assertTrue(Apptimize.getAttributes(AttributeGroup.USER).isEmpty());
        assertEquals(customer, Apptimize.getAttributes(AttributeGroup.CUSTOMER));
        assertEquals("session-age", Apptimize.getAttributes(AttributeGroup.SESSION).get("age"));

        // a refresh that changes the user attributes stores the initial ones too
        Apptimize.runtime.getExperimentManager().refreshExperiments(Collections.singletonMap("age", 31),
                Collections.singletonMap("first", "yes"));
        assertEquals(31, Apptimize.getAttributes(AttributeGroup.USER).get("age"));
        assertEquals("yes", Apptimize.getAttributes(AttributeGroup.INITIAL).get("first"));
    }

    @Test
    public void aNewCustomerUserIdClearsTheGroupsItNamesAndSurvivesARestart() {
        Apptimize.setup(app, "app-key");
        Apptimize.setCustomerUserId("alice");
        Apptimize.setUserAttribute("age", 30);
        Apptimize.setAttribute(AttributeGroup.ENROLLMENT_COUNTS, "7", 1);

        // the same id again changes nothing
        Apptimize.setCustomerUserId("alice");
        assertEquals(30, Apptimize.getAttributes(AttributeGroup.USER).get("age"));

        // A different id clears the user group but keeps the enrollment counts, and it stores the
        // new id.
        Apptimize.setCustomerUserId("bob");
        assertTrue(Apptimize.getAttributes(AttributeGroup.USER).isEmpty());
        assertEquals(1, Apptimize.getAttributes(AttributeGroup.ENROLLMENT_COUNTS).get("7"));
        assertEquals("bob", Apptimize.getCustomerUserId());

        // Stopping and setting up again shows that the id is persisted across a restart.
        FacadeReset.stop();
        Apptimize.setup(app, "app-key");
        assertEquals("bob", Apptimize.getCustomerUserId());
    }

    @Test
    public void userAttributesAndTheParticipationPhaseSurviveARestart() throws Exception {
        Path file = tmp.newFile("config.json").toPath();
        try (ConfigServer server = new ConfigServer(file)) {
            // Phase 1 is served first; after setup, the test waits up to ten seconds for
            // configuration to arrive.
            serve(file, 1);
            Apptimize.setup(app, "app-key", new ApptimizeOptions().setServerUrls(server.configUrl()));
            assertTrue(Apptimize.configLatch.await(10, TimeUnit.SECONDS));
            Apptimize.setUserAttribute("plan", "pro");
            // The served variant sets mode to on, overriding the default off.
            assertEquals("on", new ApptimizeVar<String>("mode", "string", null, "off").value());
            assertEquals(Integer.valueOf(1), Apptimize.getTestInfo().get("exp").getParticipationPhase());

            // the app goes to the background (after the library's own observers have heard it), then ends
            CountDownLatch background = new CountDownLatch(1);
            Apptimize.activityTracker.addObserver(new LifecycleObserver(background));
            // Pausing and stopping the only activity is what sends the app to the background.
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            assertTrue(background.await(10, TimeUnit.SECONDS));
            FacadeReset.stop();

            // The restarted instance is served phase 2; checkSync is called directly, and waitFor
            // polls until the current phase reads 2.
            serve(file, 2);
            Apptimize.setup(app, "app-key", new ApptimizeOptions().setServerUrls(server.configUrl()));
            Apptimize.syncer.checkSync();
            ExperimentsTest.waitFor(() -> Apptimize.getTestInfo().get("exp").getCurrentPhase() == 2);
            // User attributes come back from storage, and the participation phase stays 1 while
            // the current phase is 2.
            assertEquals(Collections.singletonMap("plan", "pro"), Apptimize.getAttributes(AttributeGroup.USER));
            assertEquals("on", new ApptimizeVar<String>("mode", "string", null, "off").value());
            assertEquals(Integer.valueOf(1), Apptimize.getTestInfo().get("exp").getParticipationPhase());
        }
    }

    // one experiment in the given phase whose variant sets the variable "mode"
    private static void serve(Path file, int phase) throws Exception {
        JSONObject value = new JSONObject().put("kind", "value").put("key", "mode").put("type", "string").put("value", "on");
        JSONObject variant = new JSONObject().put("id", 11).put("experimentId", 1).put("experimentName", "exp")
                .put("variantName", "A").put("phase", phase).put("values", new JSONArray().put(value));
        // The config version and the phase share the same number.
        JSONObject config = new JSONObject().put("version", phase).put("nodes", new JSONArray().put(variant));
        Files.write(file, config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Counts the background down. */
    private static final class LifecycleObserver implements ActivityObserver {
        private final CountDownLatch background;

        LifecycleObserver(CountDownLatch background) {
            this.background = background;
        }

        @Override
        public void onForeground(Activity activity) {
        }

        @Override
        public void onBackground() {
            // Only the background event counts down; foreground and resume are ignored.
            background.countDown();
        }

        @Override
        public void onResume(Activity activity) {
        }
    }

    @Test
    public void propertiesWithAnUnknownKeyAreRefused() {
        Properties props = new Properties();
        props.setProperty("unknown", "1");
        try {
            // An unknown key makes setup throw, and runtime is left null.
            Apptimize.setup(app, "app-key", props);
            fail();
        } catch (SdkRuntimeException expected) {
            assertNull(Apptimize.runtime);
        }
    }

    @Test
    public void anIntervalUnder3000ComesBackAs3000() {
        // every key of the code's Properties is a hidden string, so "" is the one key it accepts
        Properties props = new Properties();
        props.setProperty("", " 100 ");
        // Setup writes the trimmed value back into the caller's Properties, and both the flush and
        // refresh intervals read it as raised to the 3000 ms floor.
        Apptimize.setup(app, "app-key", props);

        assertEquals("100", props.getProperty(""));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getFlushIntervalMs(Apptimize.runtime.getProperties()));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getRefreshIntervalMs(Apptimize.runtime.getProperties()));

        // A value above the floor, such as 4500, is returned as is.
        props.setProperty("", "4500");
        assertEquals(Long.valueOf(4500), ApptimizeCore.getFlushIntervalMs(props));
        props.setProperty("", "soon");
        try {
            ApptimizeCore.getFlushIntervalMs(props);
            fail();
        } catch (SdkRuntimeException expected) {
            // a value that is no number is refused
        }
    }
}
