/*
 * Robolectric tests of the activity tracker and the ANR watchdog that Apptimize.setup starts. An
 * observer added in setUp appends each foreground, background and resume callback to a shared
 * list. awaitEvents waits on that list's monitor because callbacks can arrive later than the
 * activity step that caused them. Background is reported only after a timeout once the last
 * activity stops, and a return within that timeout cancels it. The watchdog tests stall or idle
 * the main looper and read the ANR store, and count live Counter threads to see the watchdog stop
 * on background and restart on foreground.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private ApptimizeContext ctx;
    private ActivityTracker tracker;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        // Stopping first clears any core left by another test class, since a repeated setup keeps
        // an existing core.
        FacadeReset.stop();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "lifecycle-test-key");
        ctx = Apptimize.sdk;
        tracker = Apptimize.activityTracker;
        tracker.addObserver(new ActivityObserver() {
            @Override
            public void onForeground(Activity activity) {
                record("foreground");
            }

            @Override
            public void onBackground() {
                record("background");
            }

            @Override
            public void onResume(Activity activity) {
                record("resume");
            }
        });
    }

    @After
    public void tearDown() {
        FacadeReset.stop();
    }

    private void record(String event) {
        // Adding and notifying under the same lock wakes awaitEvents as soon as a callback
        // arrives.
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /**
     * Returns a copy after count events or 3 seconds, whichever comes first; on a timeout, the
     * caller's assertion reports the shortfall instead of this method throwing.
     */
    private List<String> awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < end) {
                // The 50 ms bound rechecks the deadline even if no notify arrives.
                events.wait(50);
            }
            return new ArrayList<String>(events);
        }
    }

    // live watchdog threads (other tests' watchdogs may still run: compare with a count taken before)
    private static int watchdogThreads(int expected) throws InterruptedException {
        // A negative expected value returns the first count at once; otherwise it polls every 20
        // ms for up to 3 seconds until the count matches, and returns the last count seen, so a
        // mismatch shows in the caller's assertEquals.
        long end = System.currentTimeMillis() + 3000;
        int alive;
        do {
            alive = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Watchdog threads are recognised as live instances of Counter.
                if (thread instanceof Counter && thread.isAlive()) {
                    alive++;
                }
            }
            if (alive == expected || expected < 0) {
                break;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return alive;
    }

    @Test
    public void startAndStopTellObserversForegroundAndBackgroundOnceEach() throws InterruptedException {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The first activity brings a resume event but no foreground event.
        assertEquals(List.of("resume"), awaitEvents(1));

        activity.pause().stop();
        // Right after stop the tracker is not yet backgrounded, because the background report
        // waits for a timeout.
        assertFalse("background only after the timeout", tracker.isBackgrounded());
        assertEquals(List.of("resume", "background"), awaitEvents(2));
        assertTrue(tracker.isBackgrounded());

        activity.start().resume();
        // The sleep gives the foreground report time to arrive before the list is read.
        Thread.sleep(800);
        assertEquals(List.of("resume", "background", "foreground"), awaitEvents(3));
    }

    @Test
    public void returnWithinTheTimeoutIsNoBackground() throws InterruptedException {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // second is only created here, so it can be started after first stops, as in a move
        // between two screens of the same app.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        first.pause().stop();
        second.start().resume();
        // Sleeping a full second gives a pending background report time to fire, and none may
        // come.
        Thread.sleep(1000);
        assertEquals(List.of("resume"), awaitEvents(1));
        assertFalse(tracker.isBackgrounded());
    }

    @Test
    public void watchdogReportsAStalledMainThreadWithItsStack() throws InterruptedException {
        // the main (test) thread runs no posted tick for longer than the watchdog's interval
        Thread.sleep(6500);
        // The ANR entry's values hold the stalled main thread's stack, which includes this test
        // method's name.
        Map<String, ?> report = ctx.getErrorReporter().get(StoreType.ANR);
        assertNotNull(report);
        String dump = String.valueOf(report.values());
        assertTrue(dump, dump.contains("watchdogReportsAStalledMainThreadWithItsStack"));
    }

    @Test
    public void watchdogStaysQuietWhileTheMainThreadAnswers() throws InterruptedException {
        long end = System.currentTimeMillis() + 6500;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs the ticks the watchdog posts, so every check sees the
            // main thread answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // No ANR entry is stored when every tick ran in time.
        assertNull(ctx.getErrorReporter().get(StoreType.ANR));
    }

    @Test
    public void backgroundStopsTheWatchdogAndForegroundStartsItAgain() throws InterruptedException {
        // setup started the watchdog; the activity keeps it running
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Passing -1 only counts the live threads, which may include watchdogs left by other
        // tests, so one of them is taken as this setup's watchdog.
        int running = watchdogThreads(-1);
        assertTrue(running >= 1);
        // others is the count that must remain after this watchdog stops.
        int others = running - 1;

        activity.pause().stop();
        // Waits for both resume and background, so the watchdog has been told to stop before the
        // threads are counted.
        awaitEvents(2);
        assertEquals(others, watchdogThreads(others));

        activity.start().resume();
        // Foreground must start exactly one new watchdog thread.
        assertEquals(others + 1, watchdogThreads(others + 1));
    }
}
