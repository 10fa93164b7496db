/*
 * Runs the facade end to end against a local ConfigServer that serves whatever JSON the test last
 * wrote to a temporary file, and checks how a fetched config reaches variables, test info and
 * listeners. Each test writes a config with serve(), starts the facade with setup() on one or more
 * server URLs, then blocks on configLatch through awaitConfig() before reading values. The server
 * records every request, so tests also assert the exact order of fetches: a first GET, then later
 * POSTs carrying saved state. After each test the facade is stopped and the server closed; the
 * next test gets a fresh file and server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.apptimize.stubs.ConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
public class ConfigFetchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * serve() rewrites this file between fetches, and the first test's second sync then returns
     * "bye", so a test can change the config mid-run.
     */
    private Path configFile;
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        configFile = tmp.newFile("config.json").toPath();
        server = new ConfigServer(configFile);
    }

    @After
    public void stop() {
        // The facade lives in static fields shared by every test in the JVM, so it is stopped
        // after each test and the next setup starts from scratch.
        FacadeReset.stop();
        server.close();
    }

    private void serve(JSONObject json) throws Exception {
        Files.write(configFile, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void setup(String... urls) {
        // The URLs are passed in order; failingUrlFallsThroughToTheNextOne relies on that order.
        Apptimize.setup(app, "app-key", new ApptimizeOptions().setServerUrls(urls));
    }

    private static void awaitConfig() throws Exception {
        // Fails the test if configLatch has not counted down within 10 seconds, instead of
        // hanging.
        assertTrue("no config", Apptimize.configLatch.await(10, TimeUnit.SECONDS));
    }

    // one experiment whose variant sets the variable "greeting"
    private static JSONObject config(int version, String greeting) throws Exception {
        JSONObject value = new JSONObject().put("kind", "value").put("key", "greeting").put("type", "string")
                .put("value", greeting);
        JSONObject variant = new JSONObject().put("id", 11).put("experimentId", 1).put("experimentName", "exp")
                .put("variantName", "A").put("values", new JSONArray().put(value));
        return new JSONObject().put("version", version).put("nodes", new JSONArray().put(variant));
    }

    private static String greeting() {
        // The variable is built fresh on each call with "default" as its default, so the polling
        // loop below sees a new value as soon as one is applied.
        return new ApptimizeVar<String>("greeting", "string", null, "default").value();
    }

    private List<String> requestLines() {
        List<String> lines = new ArrayList<String>();
        for (String request : server.received()) {
            // Cuts each recorded request at its second space and keeps the method and path: "POST
            // /config {...}" becomes "POST /config" and "GET /config " becomes "GET /config". The
            // exact list in the first test shows every entry has that second space; an entry
            // without one would make indexOf return -1 and substring throw.
            lines.add(request.substring(0, request.indexOf(' ', request.indexOf(' ') + 1)));
        }
        return lines;
    }

    @Test
    public void servedConfigReachesExperimentsAndALaterSyncChangesIt() throws Exception {
        serve(config(1, "hello"));
        setup(server.configUrl());
        awaitConfig();
        assertEquals("hello", greeting());
        assertEquals(Collections.singleton("exp"), Apptimize.getTestInfo().keySet());

        serve(config(2, "bye"));
        // Triggers a sync at once instead of waiting for the refresh interval.
        Apptimize.syncer.checkSync();
        // The second config is applied off the test thread, so the loop polls every 20 ms for up
        // to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!greeting().equals("bye")) {
            assertTrue("no second config", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // the second fetch sends on the data the first config was saved with
        String encoded = JsonMapper.toJson(Arrays.asList(server.configUrl()), new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>());
        // Exact list equality also proves the first fetch was a GET with no body and that no other
        // request was made.
        assertEquals(Arrays.asList("GET /config ", "POST /config " + encoded), server.received());
    }

    @Test
    public void restartWithServerStoppedFindsTheCachedConfig() throws Exception {
        serve(config(1, "hello"));
        setup(server.configUrl());
        awaitConfig();
        // The server is closed before the restart, so the value read below can only come from the
        // saved config.
        server.close();
        FacadeReset.stop();

        setup(server.configUrl());
        // a config this recent counts as the first one: no fetch is waited for
        assertEquals(0, Apptimize.configLatch.getCount());
        assertEquals("hello", greeting());
    }

    @Test
    public void switchOffListNamingThisInstallTurnsTheFacadeOff() throws Exception {
        // The served object is not a config but a list holding this install's key, taken from
        // ExceptionUtils.currentKey().
        serve(new JSONObject().put("", new JSONArray().put(ExceptionUtils.currentKey())));
        setup(server.configUrl());
        awaitConfig();
        assertTrue(Apptimize.apiGuard.getEnabled());

        final List<String> ran = new ArrayList<String>();
        // With the list applied, the test expects runTest to run only the baseline, getTestInfo to
        // return null and variables to keep their defaults.
        Apptimize.runTest("block", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran.add("baseline");
            }
        });
        assertEquals(Collections.singletonList("baseline"), ran);
        assertNull(Apptimize.getTestInfo());
        assertEquals("default", greeting());

        // the list is kept: after a restart without the server the install is still off
        server.close();
        FacadeReset.stop();
        // Setup runs with the server closed, so the state checked below comes from what the first
        // run saved.
        setup(server.configUrl());
        assertTrue(Apptimize.apiGuard.getEnabled());
    }

    @Test
    public void failingUrlFallsThroughToTheNextOne() throws Exception {
        serve(config(1, "hello"));
        // Three URLs in order: a bare path, a full URL to a path the server does not serve, and
        // the working one. The expected requests are only /missing and then /config, so the bare
        // path sent no request and the failed fetch moved on to the next URL.
        setup("/config", server.configUrl().replace("/config", "/missing"), server.configUrl());
        awaitConfig();
        assertEquals("hello", greeting());
        assertEquals(Arrays.asList("GET /missing", "GET /config"), requestLines());
    }

    @Test
    public void serverStateHandedOutExpiresAfterThreeDaysWithoutSync() throws Exception {
        // the server moves the app to another (here: dead) server
        JSONObject moved = config(1, "hello").put("server",
                new JSONObject().put("urls", new JSONArray().put(server.configUrl().replace("/config", "/gone"))));
        serve(moved);
        setup(server.configUrl());
        awaitConfig();
        // The server is left running, so the restart below can still reach /config.
        FacadeReset.stop();

        // 73 hours pass without a sync
        File cache = new File(app.getCacheDir(), ConfigStore.TAG);
        JSONObject record = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        // Moves the saved time back by 73 * 3,600,000 = 262,800,000 ms, one hour past three days.
        // The long literal keeps the whole product in long arithmetic.
        record.put("time", record.getLong("time") - 73 * 60 * 60 * 1000L);
        Files.write(cache.toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
        serve(config(2, "bye"));

        setup(server.configUrl());
        awaitConfig();
        assertEquals("bye", greeting());
        // The GET is the first run's fetch. The restart fetches with a POST to the original
        // /config rather than the /gone URL the expired state named, and that fetch brings the
        // version 2 value.
        assertEquals(Arrays.asList("GET /config", "POST /config"), requestLines());
    }

    @Test
    public void listenersGivenBeforeSetupHearTheServedConfigAndTheEnrollment() throws Exception {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // This listener is added and then removed before setup, so the final assertion checks that
        // removal holds while no facade is running.
        Apptimize.OnExperimentsProcessedListener removed = () -> heard.add("removed");
        Apptimize.addOnExperimentsProcessedListener(removed);
        Apptimize.addOnExperimentsProcessedListener(() -> heard.add("processed"));
        Apptimize.removeOnExperimentsProcessedListener(removed);
        Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) -> heard.add(experiment + "/" + variant));
        serve(config(1, "hello"));
        setup(server.configUrl());
        awaitConfig();
        assertEquals("hello", greeting());
        // Listeners may be called on another thread, so the list is synchronized and the check
        // polls.
        ExperimentsTest.waitFor(() -> heard.contains("processed") && heard.contains("exp/A"));
        assertFalse(heard.contains("removed"));
    }

    @Test
    public void elementsOfListAndMapVariablesTakeTheDeclaredElementType() throws Exception {
        JSONObject map = new JSONObject().put("kind", "container").put("key", "limits").put("type", "map")
                .put("elementType", "int").put("value", new JSONObject().put("daily", 3));
        JSONObject list = new JSONObject().put("kind", "container").put("key", "prices").put("type", "list")
                .put("elementType", "double").put("value", new JSONArray().put(2));
        JSONObject json = config(1, "hello");
        // Appends both containers to the single variant's values, after the greeting entry.
        json.getJSONArray("nodes").getJSONObject(0).getJSONArray("values").put(map).put(list);
        serve(json);
        setup(server.configUrl());
        awaitConfig();
        Map<String, Integer> limits = new ApptimizeVar<Map<String, Integer>>("limits", "map", "int", null).value();
        assertEquals(Integer.valueOf(3), limits.get("daily"));
        List<Double> prices = new ApptimizeVar<List<Double>>("prices", "list", "double", null).value();
        assertEquals(Double.valueOf(2), prices.get(0));
    }

    @Test
    public void inTheBackgroundTheRunInBackgroundModeKeepsTheForegroundRefreshInterval() throws Exception {
        serve(config(1, "hello"));
        setup(server.configUrl());
        awaitConfig();
        // Building, pausing and stopping the only activity sends the app to the background; the
        // wait lasts until activityTracker reports it.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        ExperimentsTest.waitFor(() -> Apptimize.activityTracker.isBackgrounded());

        Apptimize.setRunInBackground(true);
        // Only the delay computed while backgrounded is checked. With runInBackground on it equals
        // the allowed interval; with it off it drops to the restricted one.
        assertEquals(ServerState.DEFAULT_ALLOWED_INTERVAL, Apptimize.syncer.computeDelay());
        Apptimize.setRunInBackground(false);
        assertEquals(ServerState.DEFAULT_RESTRICTED_INTERVAL, Apptimize.syncer.computeDelay());
    }

    @Test
    public void deviceRegistersOnlyForACodeEndingInItsIdentity() throws Exception {
        PreferenceStore.init(new ApptimizeContext(app, null));
        // A 16-character ANDROID_ID; the accepted code below ends in its first 12 characters,
        // 0123456789ab.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        DeviceIdentity identity = DeviceUtils.createDeviceIdentity(app);
        NetworkClient client = new NetworkClient(server.registrationUrl());

        // A code whose tail matches nothing of the id is refused, and no request reaches the
        // server.
        assertFalse(DeviceUtils.runVerification(app, "pair-999999999999", identity, client, null));
        assertTrue(server.received().isEmpty());

        assertTrue(DeviceUtils.runVerification(app, "pair-0123456789ab", identity, client, null));
        // The actual request is shown if the check fails; its body is a JSON array that opens with
        // the full ANDROID_ID.
        assertTrue(server.received().get(0), server.received().get(0).startsWith("POST /register [\"0123456789abcdef\","));
    }
}
