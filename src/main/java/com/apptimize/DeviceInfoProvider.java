/*
 * An Observer that copies each update's version into the Tracker as its config version.
 */
package com.apptimize;

/** Tells the Tracker the version of each config being applied. */
class DeviceInfoProvider implements Observer {
    private final Tracker tracker;

    DeviceInfoProvider(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onUpdate(MetaData update) {
        tracker.setConfigVersion(update.getVersion());
    }
}
