/*
 * Calls saveAll on the settings it was given whenever it is run.
 */
package com.apptimize;

/**
 * The delayed save of PersistentSettings.
 */
class SaveTask implements Runnable {
    final PersistentSettings settings;

    SaveTask(PersistentSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        settings.saveAll();
    }
}
