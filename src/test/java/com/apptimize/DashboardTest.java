/*
 * Runs the facade against a local dashboard, which records what the device sends and can push
 * commands, together with a ConfigServer serving one code-block test. setUp declares a variable
 * and starts the facade pointed at both, so each test begins with the device connecting and
 * announcing its variables. sent() is the common wait: it polls the recorded messages for payloads
 * holding some text. Tests then drive reconnections through commands, disable() and setEnabled(),
 * and check the link state and what is announced again.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.apptimize.stubs.ConfigServer;
import com.apptimize.stubs.DashboardStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

// Every key and type of the dashboard's messages is a hidden string, so "" at run time: a message's type is its
// "" value, and every message the device sends carries its payload under "".
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardStandIn dashboard;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ConfigServer configServer;

    @Before
    public void setUp() throws Exception {
        // Stops any facade left running before the variable is declared and setup runs again.
        FacadeReset.stop();
        // Declared before setup with the default "hello", so the variable is in the device's first
        // announcement; the served config sets no value for it.
        new ApptimizeVar<String>("dashboardGreeting", "string", null, "hello");
        dashboard = new DashboardStandIn();
        // a served config with a code-block test whose variant runs variation1
        Path file = tmp.newFile("config.json").toPath();
        JSONObject variant = new JSONObject().put("id", 11).put("experimentId", 1).put("experimentName", "exp")
                .put("variantName", "A").put("values", new JSONArray().put(new JSONObject().put("kind", "code")
                        .put("key", "block").put("value", "variation1")));
        Files.write(file, new JSONObject().put("version", 1).put("nodes", new JSONArray().put(variant)).toString()
                .getBytes(StandardCharsets.UTF_8));
        configServer = new ConfigServer(file);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "dashboard-test-key", new ApptimizeOptions()
                .setDashboardUrl(dashboard.url().toString()).setServerUrls(configServer.configUrl()));
    }

    @After
    public void tearDown() {
        // The link is switched off before the facade stops, and the dashboard and server close
        // last.
        Apptimize.dashboard.setEnabled(false);
        FacadeReset.stop();
        dashboard.stop();
        configServer.close();
    }

    // what the device has sent under "" that contains the text, waiting up to 5 s for at least `count` of them
    private List<Object> sent(String text, int count) throws InterruptedException {
        // Each round idles the main looper and recounts over all received messages, so the count
        // is the total matching so far, not only new ones. On timeout it returns fewer than count,
        // and the caller's size check fails.
        long end = System.currentTimeMillis() + 5000;
        List<Object> found = new ArrayList<Object>();
        while (found.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (JSONObject message : dashboard.received()) {
                Object payload = message.opt("");
                if (payload != null && payload.toString().contains(text)) {
                    found.add(payload);
                }
            }
            Thread.sleep(20);
        }
        return found;
    }

    @Test
    public void theDeviceAnnouncesItsKeysAndVariablesAndAgainAfterAnUnknownMessage() throws Exception {
        // Exactly one announcement arrives before any command.
        assertEquals(1, sent("dashboardGreeting", 1).size());
        assertTrue(Apptimize.dashboard.isConnected());
        Apptimize.setUserAttribute("plan", "gold");

        // a type the device does not know makes it reconnect, and a new link is announced again
        dashboard.command(new JSONObject().put("", "no-such-type"));
        // Waiting for two matches means waiting for the second announcement, from the new link;
        // variables.get(1) is that one.
        List<Object> variables = sent("dashboardGreeting", 2);
        assertEquals(2, variables.size());
        JSONArray announced = (JSONArray) variables.get(1);
        JSONObject variable = null;
        for (int i = 0; i < announced.length(); i++) {
            if ("dashboardGreeting".equals(announced.getJSONObject(i).getString("name"))) {
                variable = announced.getJSONObject(i);
            }
        }
        // Still the default, as the served config sets no value for this variable.
        assertEquals("hello", variable.getString("value"));

        JSONArray keys = null;
        for (Object payload : sent("plan", 1)) {
            // Among the payloads mentioning plan, the JSONArray of strings is the announced key
            // list; if there are several, the last one is kept.
            if (payload instanceof JSONArray && ((JSONArray) payload).opt(0) instanceof String) {
                keys = (JSONArray) payload;
            }
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < keys.length(); i++) {
            names.add(keys.getString(i));
        }
        // The announced keys must match the experiment manager's attribute keys, in the same
        // order.
        assertEquals(new ArrayList<String>(Apptimize.runtime.getExperimentManager().getAttributesFor(ScopedMap.newFilter()).keySet()), names);
    }

    @Test
    public void theDashboardIsShownTheStartedActivityAndRefreshedOnItsCommand() throws Exception {
        // Waits for the served config first, so the refresh below has a config to keep.
        assertTrue(Apptimize.configLatch.await(10, TimeUnit.SECONDS));
        sent("dashboardGreeting", 1);
        Robolectric.buildActivity(Activity.class).setup();
        // One payload names the started activity's class.
        assertEquals(1, sent("android.app.Activity", 1).size());

        dashboard.command(new JSONObject().put("", ""));
        // The refresh command makes the device send the activity again, giving two such payloads.
        assertEquals(2, sent("android.app.Activity", 2).size());
        // the refresh keeps the served config
        ExperimentsTest.Block block = new ExperimentsTest.Block();
        Apptimize.runTest("block", block);
        // variation1 is what the served config names, so the refresh left that config in force.
        assertEquals(Collections.singletonList("variation1"), block.ran);
    }

    @Test
    public void disableShutsTheDashboardLinkDown() throws Exception {
        sent("dashboardGreeting", 1);
        assertTrue(Apptimize.dashboard.isConnected());
        Apptimize.disable();
        // Checked right after disable() returns, with no wait, so the link must be down by then.
        assertFalse(Apptimize.dashboard.isConnected());
    }

    @Test
    public void switchingTheLinkOffStopsItWithTheNetworkUpAndOnOpensItAgain() throws Exception {
        sent("dashboardGreeting", 1);
        Apptimize.dashboard.setEnabled(false);
        assertFalse(Apptimize.dashboard.isConnected());
        Apptimize.dashboard.setEnabled(true);
        // Switching the link back on reconnects it, and the new link announces the variables a
        // second time.
        assertEquals(2, sent("dashboardGreeting", 2).size());
        assertTrue(Apptimize.dashboard.isConnected());
    }
}
