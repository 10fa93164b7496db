package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tells the dashboard the device's experiments and variants each time they are processed again.
 */
class ExperimentListener implements ItemListener {
    final ServerSync sync;

    ExperimentListener(ServerSync sync) {
        this.sync = sync;
    }

    @Override
    public void onExperimentsChanged() {
        if (!sync.isConnected()) {
            return;
        }
        ExperimentManager manager = sync.experimentManager;
        List<Experiment> experiments = new ArrayList<Experiment>();
        for (ApptimizeTestInfo info : manager.getTestInfo().values()) {
            experiments.add(new Experiment(info.getTestId(), info.getEnrolledVariantId()));
        }
        sync.sendUpdates(experiments, new UpdateContext(manager.getUserInfo(), manager.getDeviceInfo(),
                manager.getAppInfo(), manager.getSessionInfo(), manager.getTargetingInfo(), manager.getAttributes(),
                UpdateSource.CLIENT, -1));
    }
}
