/*
 * Checks visual changes end to end on a Robolectric activity holding an image view and a text
 * view, built after the SDK is set up. selectorOf builds a payload selector from the tracker's own
 * description of a view. applyConfig and applyPayloads wrap changes into a config with a new
 * version, hand it to the visual change manager's experiment manager, then wait and idle the main
 * looper until the changes are applied. Tests then read view properties, recorded events and the
 * hierarchy JSON, with the facade stopped after each one.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Visual changes arrive in the config as payloads: a selector (the descriptors of the path from the activity down
// to the view) and property values by property id. The descriptors of views keep their class and index under the
// hidden key, so "" at run time.
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Its content is one LinearLayout with an ImageView and then a TextView, reached by tests
     * through the package-visible fields.
     */
    public static class TestActivity extends Activity {
        ImageView image;
        TextView text;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            image = new ImageView(this);
            image.setImageDrawable(new ColorDrawable(Color.RED));
            text = new TextView(this);
            text.setText("Hello");
            layout.addView(image);
            layout.addView(text);
            setContentView(layout);
        }
    }

    /**
     * Differs from TestActivity only by the annotation; once explicit enabling is required, only
     * this class is tracked.
     */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends TestActivity {
    }

    private TestActivity activity;
    private VisualChangeManager tracker;
    /**
     * Incremented for every config, so each config in a test carries a new version number.
     */
    private int version;

    @Before
    public void setUp() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "views-test-key");
        tracker = Apptimize.viewTracker;
        // Robolectric's setup() takes the activity through create, start and resume after the SDK
        // is set up.
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        FacadeReset.stop();
    }

    /**
     * Five 100 ms steps advance the main looper's clock by half a second, running posted and
     * delayed tasks.
     */
    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private JSONArray selectorOf(View view) {
        // The selector comes from the tracker's own state for the view, so it is in the form the
        // tracker matches payloads against.
        return NodeDescriptor.toJson(tracker.viewBinder.getState(view).describeTrackers());
    }

    // Sends a config whose payloads set the given properties on the given views, as a config fetch hands it over.
    private void applyConfig(Object... viewsAndChanges) throws Exception {
        JSONArray payloads = new JSONArray();
        // Arguments alternate view and changes object; an odd count throws
        // ArrayIndexOutOfBoundsException on the last view.
        for (int i = 0; i < viewsAndChanges.length; i += 2) {
            JSONObject change = new JSONObject().put("selector", selectorOf((View) viewsAndChanges[i]))
                    .put("changes", viewsAndChanges[i + 1]);
            payloads.put(new JSONObject().put("payload", change));
        }
        applyPayloads(payloads);
    }

    private void applyPayloads(JSONArray payloads) throws Exception {
        // Pre-increment gives version 1 to the first config of a test.
        JSONObject config = new JSONObject().put("version", ++version).put("payloads", payloads);
        tracker.experimentManager.logEntry(ConfigUpdate.fromJson(config, Apptimize.sdk));
        // the config is processed off the main thread; the trees match it once its listeners have run
        for (int i = 0; i < 250 && tracker.viewBinder.getRegistry().getState().isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    @Test
    public void configChangeIsAppliedAndReappliedWhenTheAppSetsThePropertyAgain() throws Exception {
        applyConfig(activity.text, new JSONObject().put("text", "Changed"),
                activity.image, new JSONObject().put("alpha", 0.5));

        assertEquals("Changed", activity.text.getText().toString());
        assertEquals(0.5f, activity.image.getAlpha(), 0.001f);

        activity.text.setText("Set by the app");
        idle();
        // The app's own setText is overridden: after idling, the config's text is back.
        assertEquals("Changed", activity.text.getText().toString());
    }

    @Test
    public void aPayloadThatNamesAnEventIsAppliedAndRecordsTheEvent() throws Exception {
        JSONObject change = new JSONObject().put("selector", selectorOf(activity.text))
                .put("changes", new JSONObject().put("text", "Hot")).put("event", "badgeShown");
        applyPayloads(new JSONArray().put(new JSONObject().put("payload", change)));

        assertEquals("Hot", activity.text.getText().toString());
        // The payload's event name is recorded as a pending event.
        assertTrue(Apptimize.runtime.getExperimentManager().eventTracker.getPendingEvents().toString().contains("badgeShown"));
    }

    @Test
    public void getViewsJsonDescribesTheActivityHierarchy() throws Exception {
        JSONArray roots = tracker.getViewsJson(activity);
        assertEquals(1, roots.length());
        JSONObject root = roots.getJSONObject(0);
        // The root's owner is the activity's class name.
        assertEquals(TestActivity.class.getName(), root.getString("owner"));

        JSONArray views = root.getJSONArray("views");
        // One entry per view in the decor tree, as counted by countViews.
        assertEquals(countViews(activity.getWindow().getDecorView()), views.length());
        JSONObject textEntry = null;
        for (int i = 0; i < views.length(); i++) {
            // The text view's entry is the one whose path equals the selector built for it.
            if (views.getJSONObject(i).getJSONArray("path").toString().equals(selectorOf(activity.text).toString())) {
                textEntry = views.getJSONObject(i);
            }
        }
        assertNotNull(textEntry);
        // the view's JSON keeps its last hidden-key entry: the rendered properties, whose values include its text
        assertTrue(textEntry.getJSONObject("view").toString().contains("Hello"));
    }

    @Test
    public void valueOutsideAPropertysAllowedValuesLeavesTheViewAsItIs() throws Exception {
        applyConfig(activity.text, new JSONObject().put("visibility", 12).put("textColor", Color.BLUE));

        // Visibility 12 is not an allowed value, so it is skipped, while the valid textColor in
        // the same payload still applies.
        assertEquals(View.VISIBLE, activity.text.getVisibility());
        assertEquals(Color.BLUE, activity.text.getCurrentTextColor());
    }

    @Test
    public void onlyExplicitlyEnabledActivitiesAreTrackedWhenTheOptionsAskForIt() {
        FacadeReset.stop();
        // Set up again with options requiring explicit enabling before either activity is built.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "views-test-key",
                new ApptimizeOptions().setExplicitEnablingRequired(true));
        tracker = Apptimize.viewTracker;
        TestActivity plain = Robolectric.buildActivity(TestActivity.class).setup().get();
        EnabledActivity enabled = Robolectric.buildActivity(EnabledActivity.class).setup().get();
        idle();

        // The plain activity yields no roots, while the annotated one yields one.
        assertEquals(0, tracker.getViewsJson(plain).length());
        assertEquals(1, tracker.getViewsJson(enabled).length());
    }

    private static int countViews(View view) {
        // Counts the view itself, then adds each child's count recursively.
        int count = 1;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countViews(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
