/*
 * Robolectric tests of the static Apptimize facade. They check that setup fills every core field
 * and keeps the first core on a repeat call. They check that calls made before setup return
 * defaults without creating a core, and that disable makes further calls no-ops while the core
 * keeps its earlier state. They also check that every main source class loads. FacadeReset runs
 * before and after each test, so no static state passes from one test to the next.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        FacadeReset.stop();
    }

    @Test
    public void setupLeavesTheCoreSetAndRunning() {
        Apptimize.setup(app, "app-key");

        assertNotNull(Apptimize.runtime);
        assertSame(app, Apptimize.runtime.getContext());
        assertEquals("app-key", Apptimize.runtime.getAppKey());
        assertNotNull(Apptimize.runtime.getExperimentManager());
        assertNotNull(Apptimize.metrics);
        assertNotNull(Apptimize.syncer);
        assertNotNull(Apptimize.activityTracker);
        assertNotNull(Apptimize.anrWatchdog);
        assertNotNull(Apptimize.broker);
        assertNotNull(Apptimize.viewTracker);
        // the switch-off is not on, so calls reach the core
        assertFalse(Apptimize.apiGuard.getEnabled());
        assertNull(Apptimize.getCustomerUserId());
        Apptimize.track("opened");
        // The tracked event stays queued in the core's event tracker, so hasPending shows the call
        // got past the guard.
        assertTrue(Apptimize.runtime.getExperimentManager().eventTracker.hasPending());

        // a second setup keeps the running core
        ApptimizeCore first = Apptimize.runtime;
        Apptimize.setup(app, "other-key");
        assertSame(first, Apptimize.runtime);
    }

    @Test
    public void callsBeforeSetupKeepTheirDefaults() {
        // A one-element array lets the anonymous class set a flag that the test can read, since
        // captured locals must be effectively final.
        final boolean[] ran = new boolean[1];
        Apptimize.runTest("test", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran[0] = true;
            }
        });
        // Without a core, runTest still runs the baseline branch.
        assertTrue(ran[0]);
        assertEquals("fallback", new ApptimizeVar<String>("title", "string", null, "fallback").value());
        assertFalse(Apptimize.isFeatureFlagOn("flag"));
        assertNull(Apptimize.getCustomerUserId());
        Apptimize.track("early");
        Apptimize.setCustomerUserId("nobody");
        // None of the calls above created a core as a side effect.
        assertNull(Apptimize.runtime);
    }

    @Test
    public void disableStopsTheCalls() {
        Apptimize.setup(app, "app-key");
        Apptimize.setCustomerUserId("before");
        assertEquals("before", Apptimize.getCustomerUserId());
        Apptimize.disable();

        // After disable the guard reports true, and from then on the facade stops forwarding
        // calls.
        assertTrue(Apptimize.apiGuard.getEnabled());
        Apptimize.setCustomerUserId("late");
        assertNull(Apptimize.getCustomerUserId());
        // The core still holds the id set before disable; only the facade stopped passing calls
        // through.
        assertEquals("before", Apptimize.runtime.getCustomerUserId());
    }

    @Test
    public void everyClassLoads() throws Exception {
        List<String> failed = new ArrayList<>();
        // The path is relative to the working directory, so the test must run from the module
        // root; otherwise listFiles returns null and the next assertion fails.
        File[] sources = new File("src/main/java/com/apptimize").listFiles();
        assertNotNull(sources);
        for (File source : sources) {
            String name = source.getName().replace(".java", "");
            try {
                // Passing true runs each static initializer, so failures in static setup are
                // caught as well.
                Class.forName("com.apptimize." + name, true, getClass().getClassLoader());
            } catch (Throwable e) {
                // Catching Throwable collects errors such as ExceptionInInitializerError or
                // NoClassDefFoundError for every class instead of stopping at the first.
                failed.add(name + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // A lower bound on the file count, so a wrong or nearly empty directory cannot pass the
        // loop trivially.
        assertTrue(sources.length > 133);
    }
}
