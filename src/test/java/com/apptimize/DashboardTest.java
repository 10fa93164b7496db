package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.apptimize.stubs.DashboardStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Every key and type of the dashboard's messages is a hidden string, so "" at run time: a message's type is its
// "" value, and every message the device sends carries its payload under "".
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardStandIn dashboard;
    private ServerConnection connection;
    private ServerSync sync;
    private final List<String> refreshes = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "dashboard-test-key");
        Apptimize.setUserAttribute("plan", "gold");
        new ApptimizeVar<String>("greeting", "string", null, "hello");
        dashboard = new DashboardStandIn();
        connection = new ServerConnection(dashboard.url());
        sync = new ServerSync("dashboard-test-key", dashboard.url().toString(), "session-1", connection,
                Apptimize.runtime.c(), Apptimize.syncer, Apptimize.sdk, true);
        sync.register(connection);
        sync.setEventHandler(new RecordingHandler());
    }

    @After
    public void tearDown() {
        connection.stop();
        dashboard.stop();
    }

    // the payloads the device has sent that contain the text, waiting up to 5 s for at least `count` of them
    private List<JSONArray> payloads(String text, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        List<JSONArray> found = new ArrayList<JSONArray>();
        while (found.size() < count && System.currentTimeMillis() < end) {
            found.clear();
            for (JSONObject message : dashboard.received()) {
                JSONArray payload = message.optJSONArray("");
                if (payload != null && payload.toString().contains(text)) {
                    found.add(payload);
                }
            }
            Thread.sleep(20);
        }
        return found;
    }

    @Test
    public void connectingAnswersWithTheAttributeKeysAndVariables() throws Exception {
        sync.connect();
        JSONArray keys = payloads("plan", 1).get(0);
        JSONObject variable = payloads("greeting", 1).get(0).getJSONObject(0);
        assertTrue(sync.isConnected());

        List<String> sent = new ArrayList<String>();
        for (int i = 0; i < keys.length(); i++) {
            sent.add(keys.getString(i));
        }
        assertEquals(new ArrayList<String>(Apptimize.runtime.c().getAttributesFor(ScopedMap.newFilter()).keySet()), sent);
        assertEquals("greeting", variable.getString("name"));
        assertEquals("hello", variable.getString("value"));
    }

    @Test
    public void aCommandOfTheDashboardRefreshesTheEditor() throws Exception {
        sync.connect();
        payloads("greeting", 1);
        dashboard.command(new JSONObject().put("", ""));
        assertTrue(dashboard.awaitExchanges(dashboard.exchanges() + 2, 5000));
        synchronized (refreshes) {
            assertEquals(1, refreshes.size());
        }
    }

    @Test
    public void anUnknownMessageMakesTheDeviceReconnectAndAnnounceItselfAgain() throws Exception {
        sync.connect();
        payloads("greeting", 1);
        dashboard.command(new JSONObject().put("", "no-such-type"));
        assertEquals(2, payloads("greeting", 2).size());
        assertTrue(sync.isConnected());
        synchronized (refreshes) {
            assertEquals(0, refreshes.size());
        }
    }

    private class RecordingHandler implements MessageHandler {
        @Override
        public void refresh() {
            synchronized (refreshes) {
                refreshes.add("refresh");
            }
        }

        @Override
        public void onQuery(JSONObject message) {
        }

        @Override
        public void onSelect(JSONObject message) {
        }

        @Override
        public void onHighlight(JSONObject message) {
        }

        @Override
        public void onCapture(JSONObject message) {
        }

        @Override
        public void onApply(JSONObject message) {
        }

        @Override
        public void onClear(JSONObject message) {
        }
    }
}
