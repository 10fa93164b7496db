package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.apptimize.stubs.DashboardStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Every key and type of the dashboard's messages is a hidden string, so "" at run time: a message's type is its
// "" value, and every message the device sends carries its payload under "".
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardStandIn dashboard;

    @Before
    public void setUp() throws Exception {
        FacadeReset.stop();
        new ApptimizeVar<String>("dashboardGreeting", "string", null, "hello");
        dashboard = new DashboardStandIn();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "dashboard-test-key",
                new ApptimizeOptions().setDashboardUrl(dashboard.url().toString()));
    }

    @After
    public void tearDown() {
        Apptimize.dashboard.setEnabled(false);
        Apptimize.dashboard.setNetworkAvailable(false);
        FacadeReset.stop();
        dashboard.stop();
    }

    // what the device has sent under "" that contains the text, waiting up to 5 s for at least `count` of them
    private List<Object> sent(String text, int count) throws InterruptedException {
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
        assertEquals(1, sent("dashboardGreeting", 1).size());
        assertTrue(Apptimize.dashboard.isConnected());
        Apptimize.setUserAttribute("plan", "gold");

        // a type the device does not know makes it reconnect, and a new link is announced again
        dashboard.command(new JSONObject().put("", "no-such-type"));
        List<Object> variables = sent("dashboardGreeting", 2);
        assertEquals(2, variables.size());
        JSONArray announced = (JSONArray) variables.get(1);
        JSONObject variable = null;
        for (int i = 0; i < announced.length(); i++) {
            if ("dashboardGreeting".equals(announced.getJSONObject(i).getString("name"))) {
                variable = announced.getJSONObject(i);
            }
        }
        assertEquals("hello", variable.getString("value"));

        JSONArray keys = null;
        for (Object payload : sent("plan", 1)) {
            if (payload instanceof JSONArray && ((JSONArray) payload).opt(0) instanceof String) {
                keys = (JSONArray) payload;
            }
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < keys.length(); i++) {
            names.add(keys.getString(i));
        }
        assertEquals(new ArrayList<String>(Apptimize.runtime.c().getAttributesFor(ScopedMap.newFilter()).keySet()), names);
    }

    @Test
    public void theDashboardIsShownTheStartedActivityAndRefreshedOnItsCommand() throws Exception {
        sent("dashboardGreeting", 1);
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, sent("android.app.Activity", 1).size());

        dashboard.command(new JSONObject().put("", ""));
        assertEquals(2, sent("android.app.Activity", 2).size());
    }
}
