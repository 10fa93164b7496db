/*
 * Exercises process-level plumbing under Robolectric: log filtering, the debug trace file, error
 * reports, and the bound service through which several app processes share one claim and pass
 * broadcasts. Service tests first call startService() so binding reaches the service binder. They
 * then call connect() for clients under different fake pids, and settle() drains both loopers so
 * queued messages are delivered. The static facade fields are saved and cleared before each test
 * and put back after it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ContextTest {
    private Application app;
    private IBinder serviceBinder;
    private ApptimizeContext setupContext;
    private ApptimizeCore setupRuntime;
    private ConfigCache setupGuard;
    private ProcessMessageBroker setupBroker;

    /** A shared component whose version is fixed; counts its reloads. */
    static class Component implements Lifecycle {
        final long version;
        /**
         * Counts start() calls; the broadcast tests read it to see which clients reloaded.
         */
        int starts;

        Component(long version) {
            this.version = version;
        }

        public long getVersion() {
            return version;
        }

        public void start() {
            starts++;
        }

        public void stop() {
        }

        public void flush() {
        }
    }

    /** The binder of a process that registers by hand and can be made to die. */
    static class DyingProcess extends Binder {
        /**
         * linkToDeath stores the recipient here, so a test can call binderDied() on it and fake
         * the process dying.
         */
        DeathRecipient recipient;

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            this.recipient = recipient;
        }
    }

    /** The stop message reaches Apptimize.disable(): keep a facade that other tests set up out of its way. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only sdk, runtime and apiGuard are cleared. The broker is left in place here and
        // replaced by startService().
        setupContext = Apptimize.sdk;
        setupRuntime = Apptimize.runtime;
        setupGuard = Apptimize.apiGuard;
        setupBroker = Apptimize.broker;
        Apptimize.sdk = null;
        Apptimize.runtime = null;
        Apptimize.apiGuard = null;
    }

    @After
    public void tearDown() {
        Apptimize.sdk = setupContext;
        Apptimize.runtime = setupRuntime;
        Apptimize.apiGuard = setupGuard;
        // The broker is restored too, since startService() overwrites it.
        Apptimize.broker = setupBroker;
    }

    private void startService() {
        // The service is set up under pid 1, apart from the client pids 100 to 300 that the tests
        // use.
        ShadowProcess.setPid(1);
        Apptimize.broker = new ProcessMessageBroker(new ApptimizeContext(app, null).getProcess(), app, new ErrorReporter());
        ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
        serviceBinder = service.onBind(new Intent(app, ApptimizeService.class));
        // Every bindService to ApptimizeService in the app now receives this binder, so clients in
        // the same JVM reach the service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), serviceBinder);
    }

    private ClientConfig connect(int pid) {
        // The pid is set before the context is built, so each ClientConfig is created for a
        // distinct process.
        ShadowProcess.setPid(pid);
        ClientConfig client = new ApptimizeContext(app, null).getProcess();
        assertTrue(client.connect());
        // Delivers the queued messages before the caller checks the client's state.
        settle();
        return client;
    }

    private static void settle() {
        // The two loopers are idled in turn four times, so a message handled on one that posts to
        // the other is still processed within this call.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(InstanceHolder.getInstance().getLooper()).idle();
        }
    }

    @Test
    public void logLevelFromOptionsFiltersLines() {
        // setMinLevel is static, so the level is reset to VERBOSE at the end for later tests.
        Logger.setMinLevel(new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING).getLogLevel());
        ShadowLog.clear();
        int written = Logger.loggedCount;
        Logger.logInfoAlways("Test", "below the level");
        Logger.logErrorAlways("Test", "above the level");
        String logs = ShadowLog.getLogs().toString();
        assertFalse(logs.contains("below the level"));
        assertTrue(logs.contains("above the level"));
        // Only the error line counts: loggedCount rises by exactly one.
        assertEquals(written + 1, Logger.loggedCount);
        Logger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    @Test
    public void debugLoggerWritesItsTraceOnceEnabled() throws Exception {
        ApptimizeContext ctx = new ApptimizeContext(app, null);
        DebugLogger.init(ctx, app);
        File trace = new File(app.getFilesDir(), "DebugLogger");
        DebugLogger.logField("field", "before");
        // Nothing is written before enable(). close() comes before the read so the trace is on
        // disk.
        assertFalse(trace.exists());
        DebugLogger.enable();
        DebugLogger.logField("field", "after");
        DebugLogger.close();
        String text = new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8);
        // The trace starts with the session id of the context passed to init.
        assertTrue(text.startsWith(String.valueOf(ctx.getMetadata().getSessionId())));
        assertTrue(text.contains("\"field\": \"after\""));
        assertFalse(text.contains("before"));
    }

    @Test
    public void errorReportsKeepTheirPayloadByType() {
        ErrorReporter reporter = new ApptimizeContext(app, null).getErrorReporter();
        reporter.report(StoreType.SETTINGS_SAVE, "unsaved");
        reporter.report(StoreType.JSON, new JSONException("bad json"));
        // The string payload comes back unchanged, the exception's payload reads as text holding
        // its message, and getCount counts the single JSON report.
        assertEquals("unsaved", reporter.get(StoreType.SETTINGS_SAVE).get(""));
        assertTrue(String.valueOf(reporter.get(StoreType.JSON).get("")).contains("bad json"));
        assertEquals(1, reporter.getCount(StoreType.JSON));
    }

    @Test
    public void oneClientHoldsTheClaimUntilItReleases() {
        startService();
        ClientConfig first = connect(100);
        ClientConfig second = connect(200);
        assertTrue(first.isPrimary());
        assertFalse(second.isPrimary());

        // After the holder disconnects, the second client takes the claim only when it retries.
        // The clock is therefore advanced by claimRetryMillis and the loopers are drained again.
        first.disconnect();
        settle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ClientConfig.claimRetryMillis));
        settle();
        assertTrue(second.isPrimary());
    }

    @Test
    public void deadHolderHandsTheClaimOn() throws Exception {
        startService();
        DyingProcess dying = new DyingProcess();
        Messenger service = new Messenger(serviceBinder);
        // Sends message codes 1 and 4 by hand, with arg1 100 and the DyingProcess binder as
        // replyTo. The service must link to that binder's death for dying.recipient to be set
        // below.
        for (int what : new int[] {1, 4}) {
            Message msg = Message.obtain(null, what, 100, 0);
            msg.replyTo = new Messenger(dying);
            service.send(msg);
        }
        settle();
        ClientConfig survivor = connect(200);
        // The hand-registered process holds the claim, so the real client starts as secondary.
        assertFalse(survivor.isPrimary());

        // Fires the death notice that the service registered through linkToDeath.
        dying.recipient.binderDied();
        settle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ClientConfig.claimRetryMillis));
        settle();
        assertTrue(survivor.isPrimary());
    }

    @Test
    public void broadcastReachesTheOtherClients() {
        startService();
        Component sender = new Component(7);
        Component receiver = new Component(3);
        Component other = new Component(5);
        // Each component is bound to its own client (pids 100, 200 and 300); only the sender's
        // record is kept, to push the event.
        VariantRecord record = new MethodBinderBuilder(sender).bind(connect(100));
        new MethodBinderBuilder(receiver).bind(connect(200));
        new MethodBinderBuilder(other).bind(connect(300));

        // The versions are 7, 3 and 5. Flushing at the sender's 7 restarts each of the two others
        // once and never the sender.
        record.onFlushed(sender.getVersion());
        settle();
        assertEquals(0, sender.starts);
        assertEquals(1, receiver.starts);
        assertEquals(1, other.starts);
    }

    @Test
    public void newVersionReloadsTheOtherClients() {
        startService();
        Component sender = new Component(7);
        Component receiver = new Component(3);
        VariantRecord record = new MethodBinderBuilder(sender).bind(connect(100));
        new MethodBinderBuilder(receiver).bind(connect(200));

        // onUpdated behaves the same way: one restart on the receiver and none on the sender.
        record.onUpdated(sender.getVersion());
        settle();
        assertEquals(0, sender.starts);
        assertEquals(1, receiver.starts);
    }

    @Test
    public void stopMessageDisablesTheLibraryEverywhere() {
        startService();
        ClientConfig first = connect(100);
        ClientConfig second = connect(200);
        first.disable();
        settle();
        assertFalse(second.isEnabled());
        assertFalse(first.isEnabled());
        // The stop also reaches a client that connects after it was sent.
        assertFalse(connect(300).isEnabled());
    }
}
