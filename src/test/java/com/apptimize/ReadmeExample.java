/*
 * Runs the SDK end to end against a local ConfigServer that serves a temporary config file. It
 * prints the result of each public call instead of asserting, which shows what an app would see.
 * The config holds one experiment with two variants. The printed test branch, variable and flag
 * depend on the variant chosen for the device. The facade is reset at the end, so its static core
 * does not outlive the run.
 */
package com.apptimize;

import android.content.Context;

import com.apptimize.stubs.ConfigServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: mvn -q test -Dtest=ReadmeExample (not part of the default test run). */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    // experiment "checkout" with variants A and B; A also sets a string variable and turns a feature flag on
    static final String CONFIG = "{\"version\":1,\"nodes\":["
            + "{\"id\":11,\"experimentId\":1,\"experimentName\":\"checkout\",\"variantName\":\"A\",\"values\":["
            + "{\"kind\":\"code\",\"key\":\"checkoutFlow\",\"value\":\"variation1\"},"
            + "{\"kind\":\"value\",\"key\":\"greeting\",\"type\":\"string\",\"value\":\"Hello from A\"},"
            + "{\"kind\":\"value\",\"key\":\"newCheckout\",\"type\":\"\",\"value\":true}]},"
            + "{\"id\":12,\"experimentId\":1,\"experimentName\":\"checkout\",\"variantName\":\"B\",\"values\":["
            + "{\"kind\":\"code\",\"key\":\"checkoutFlow\",\"value\":\"variation2\"}]}]}";

    /**
     * ran records which branch runTest called; the method names match the code values variation1
     * and variation2 in CONFIG.
     */
    public static class CheckoutFlow extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void variation1() {
            ran = "variation1";
        }

        public void variation2() {
            ran = "variation2";
        }
    }

    @Test
    public void run() throws Exception {
        // The config is written to a temporary file, and the server serves that file at configUrl.
        Path config = Files.createTempFile("config", ".json");
        Files.write(config, CONFIG.getBytes(StandardCharsets.UTF_8));
        // try-with-resources closes the server even if a call throws.
        try (ConfigServer server = new ConfigServer(config)) {
            Context context = RuntimeEnvironment.getApplication();
            Apptimize.setup(context, "my-app-key", new ApptimizeOptions().setServerUrls(server.configUrl()));
            // Waits up to 10 seconds for configLatch and prints false if the config was not
            // fetched in time.
            print("setup, config fetched", Apptimize.configLatch.await(10, TimeUnit.SECONDS));

            CheckoutFlow flow = new CheckoutFlow();
            Apptimize.runTest("checkoutFlow", flow);
            print("runTest(\"checkoutFlow\") ran", flow.ran);
            // The last constructor argument, Hi, is the value returned when no variant supplies
            // greeting.
            print("string variable \"greeting\"", new ApptimizeVar<String>("greeting", "string", null, "Hi").value());
            print("isFeatureFlagOn(\"newCheckout\")", Apptimize.isFeatureFlagOn("newCheckout"));

            Apptimize.track("opened");
            Apptimize.track("purchase", 9.99);
            // The printed count covers enrollment records as well as the two tracked events.
            print("track(\"opened\"), track(\"purchase\", 9.99) pending records (enrollment and events)",
                    Apptimize.runtime.getExperimentManager().eventTracker.getPendingEvents().size());

            Apptimize.setUserAttribute("plan", "pro");
            print("setUserAttribute(\"plan\", \"pro\"), read back", Apptimize.getAttributes(AttributeGroup.USER));

            Apptimize.setCustomerUserId("customer-42");
            print("setCustomerUserId(\"customer-42\"), read back", Apptimize.getCustomerUserId());
            print("getTestInfo()", Apptimize.getTestInfo().keySet());
        } finally {
            // Resets the facade, so the static core and its threads do not carry into other tests.
            FacadeReset.stop();
        }
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
