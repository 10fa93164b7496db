package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        FacadeReset.stop();
    }

    @Test
    public void attributesAreSetReadAndClearedPerGroup() {
        Apptimize.setup(app, "app-key");
        Apptimize.setUserAttribute("age", 30);
        Map<String, Object> customer = new HashMap<>();
        customer.put("plan", "gold");
        customer.put("seats", 4);
        Apptimize.setAttributes(AttributeGroup.CUSTOMER, customer);
        Apptimize.setAttribute(AttributeGroup.SESSION, "age", "session-age");

        assertEquals(30, Apptimize.getAttributes(AttributeGroup.USER).get("age"));
        assertEquals(customer, Apptimize.getAttributes(AttributeGroup.CUSTOMER));
        assertEquals("session-age", Apptimize.getAttributes(AttributeGroup.SESSION).get("age"));

        Apptimize.clearAttributes(AttributeGroup.USER);
        assertTrue(Apptimize.getAttributes(AttributeGroup.USER).isEmpty());
        assertEquals(customer, Apptimize.getAttributes(AttributeGroup.CUSTOMER));
        assertEquals("session-age", Apptimize.getAttributes(AttributeGroup.SESSION).get("age"));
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

        Apptimize.setCustomerUserId("bob");
        assertTrue(Apptimize.getAttributes(AttributeGroup.USER).isEmpty());
        assertEquals(1, Apptimize.getAttributes(AttributeGroup.ENROLLMENT_COUNTS).get("7"));
        assertEquals("bob", Apptimize.getCustomerUserId());

        FacadeReset.stop();
        Apptimize.setup(app, "app-key");
        assertEquals("bob", Apptimize.getCustomerUserId());
    }

    @Test
    public void propertiesWithAnUnknownKeyAreRefused() {
        Properties props = new Properties();
        props.setProperty("unknown", "1");
        try {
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
        Apptimize.setup(app, "app-key", props);

        assertEquals("100", props.getProperty(""));
        assertEquals(Long.valueOf(3000), d0.a(Apptimize.runtime.b()));
        assertEquals(Long.valueOf(3000), d0.i(Apptimize.runtime.b()));

        props.setProperty("", "4500");
        assertEquals(Long.valueOf(4500), d0.a(props));
        props.setProperty("", "soon");
        try {
            d0.a(props);
            fail();
        } catch (SdkRuntimeException expected) {
            // a value that is no number is refused
        }
    }
}
