package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
    private AnrWatchdog watchdog;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ctx = new ApptimizeContext(app, new ApptimizeOptions());
        PreferenceStore.init(ctx);
        tracker = new ActivityTracker(new ActivityLifecycleRelay(app), ctx, new ConfigCache(app, ctx, true, false));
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
        if (watchdog != null) {
            watchdog.onBackground();
        }
    }

    private void record(String event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    private List<String> awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < end) {
                events.wait(50);
            }
            return new ArrayList<String>(events);
        }
    }

    // live watchdog threads (other tests' watchdogs may still run: compare with a count taken before)
    private static int watchdogThreads(int expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        int alive;
        do {
            alive = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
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
        assertEquals(List.of("resume"), awaitEvents(1));

        activity.pause().stop();
        assertFalse("background only after the timeout", tracker.isBackgrounded());
        assertEquals(List.of("resume", "background"), awaitEvents(2));
        assertTrue(tracker.isBackgrounded());

        activity.start().resume();
        Thread.sleep(800);
        assertEquals(List.of("resume", "background", "foreground"), awaitEvents(3));
    }

    @Test
    public void returnWithinTheTimeoutIsNoBackground() throws InterruptedException {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(1000);
        assertEquals(List.of("resume"), awaitEvents(1));
        assertFalse(tracker.isBackgrounded());
    }

    @Test
    public void watchdogReportsAStalledMainThreadWithItsStack() throws InterruptedException {
        watchdog = new AnrWatchdog(ctx, tracker);
        // the main (test) thread runs no posted tick for longer than the watchdog's interval
        Thread.sleep(6500);
        Map<String, ?> report = ctx.getErrorReporter().get(StoreType.ANR);
        assertNotNull(report);
        String dump = String.valueOf(report.values());
        assertTrue(dump, dump.contains("watchdogReportsAStalledMainThreadWithItsStack"));
    }

    @Test
    public void watchdogStaysQuietWhileTheMainThreadAnswers() throws InterruptedException {
        watchdog = new AnrWatchdog(ctx, tracker);
        long end = System.currentTimeMillis() + 6500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(ctx.getErrorReporter().get(StoreType.ANR));
    }

    @Test
    public void backgroundStopsTheWatchdogAndForegroundStartsItAgain() throws InterruptedException {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        int others = watchdogThreads(-1);
        watchdog = new AnrWatchdog(ctx, tracker);
        assertEquals(others + 1, watchdogThreads(others + 1));

        activity.pause().stop();
        awaitEvents(2);
        assertEquals(others, watchdogThreads(others));

        activity.start().resume();
        assertEquals(others + 1, watchdogThreads(others + 1));
    }
}
