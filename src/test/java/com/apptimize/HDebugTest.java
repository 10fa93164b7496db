package com.apptimize;
import android.app.Activity;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class HDebugTest {
    @Test
    public void dbg() {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeContext ctx = new ApptimizeContext(app, new ApptimizeOptions());
        PreferenceStore.init(ctx);
        ConfigCache cc = new ConfigCache(app, ctx, true, false);
        System.out.println("HDBG enabled=" + cc.getEnabled() + " stored=" + PreferenceStore.getInstance().getString(app, "", null) + " key=" + ExceptionUtils.currentKey());
        ActivityLifecycleRelay relay = new ActivityLifecycleRelay(app);
        relay.addListener(new ActivityCallbacks(null) {
            @Override public void onActivityStarted(Activity a) { System.out.println("HDBG started " + a); }
        });
        Robolectric.buildActivity(Activity.class).setup();
    }
}
