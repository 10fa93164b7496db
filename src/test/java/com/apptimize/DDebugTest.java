package com.apptimize;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DDebugTest {
    @Test
    public void dbg() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k");
        JSONObject json = new JSONObject("{\"version\":1,\"nodes\":[{\"id\":11,\"experimentId\":1,\"experimentName\":\"exp\",\"variantName\":\"A\",\"values\":[{\"kind\":\"code\",\"key\":\"block\",\"value\":\"variation1\"}]}]}");
        ConfigUpdate u = ConfigUpdate.fromJson(json, Apptimize.sdk);
        System.out.println("DBG variants " + u.getVariants().size() + " entries " + u.getVariants().get(0).getEntries());
        ExperimentManager m = Apptimize.runtime.c();
        m.logEvent(u, "user", null);
        ConfigSnapshot s = m.getExperimentState();
        System.out.println("DBG active " + s.getActiveValues() + " inactive " + s.getInactiveValues() + " ids " + s.getExperimentIds() + " enabled " + s.getEnabledIds());
        System.out.println("DBG cached " + m.getCachedValue(StringFormatter.scopedKey("", null, "block")) + " guard " + (Apptimize.apiGuard == null ? null : Apptimize.apiGuard.getEnabled()) + " core " + Apptimize.runtime.c() + " same " + (m == Apptimize.runtime.c()));
        ExperimentsTest.Block b = new ExperimentsTest.Block();
        RuntimeException r = Apptimize.runtime.a("block", b);
        System.out.println("DBG ran " + b.ran + " " + r);
        ExperimentsTest.Block b2 = new ExperimentsTest.Block();
        System.out.println("DBG blocked " + Apptimize.apiGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, "runTest"));
        Apptimize.runTest("block", b2);
        System.out.println("DBG ran2 " + b2.ran + " state " + m.getExperimentState().getActiveValues());
        FacadeReset.stop();
    }
}
