/*
 * Forwards experiment state and tracked events to the server sync, doing nothing while it is
 * disconnected.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tells the dashboard the device's experiments and variants each time they change, and its tracked events.
 */
class ExperimentListener implements ItemListener, TrackingListener {
    final ServerSync sync;

    ExperimentListener(ServerSync sync) {
        this.sync = sync;
    }

    @Override
    public void onExperimentsChanged() {
        if (!sync.isConnected()) {
            // Checked first, so nothing is collected while disconnected.
            return;
        }
        ExperimentManager manager = sync.experimentManager;
        List<Experiment> experiments = new ArrayList<Experiment>();
        for (ApptimizeTestInfo info : manager.getTestInfo().values()) {
            // One Experiment per test, pairing its id with the enrolled variant id.
            experiments.add(new Experiment(info.getTestId(), info.getEnrolledVariantId()));
        }
        // Sends the whole list with the manager's current info on every change, marked as coming
        // from the client.
        sync.sendUpdates(experiments, new UpdateContext(manager.getUserInfo(), manager.getDeviceInfo(),
                manager.getAppInfo(), manager.getSessionInfo(), manager.getTargetingInfo(), manager.getAttributes(),
                UpdateSource.CLIENT, -1));
    }

    @Override
    public void onEnrolled(long variantId) {
        // The variant id is ignored; any enrollment resends the full experiment list.
        onExperimentsChanged();
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> properties) {
        if (sync.isConnected()) {
            sync.trackEvent(name, type, properties);
        }
    }
}
