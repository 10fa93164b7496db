/*
 * Receives each config update as a MetaData.
 */
package com.apptimize;

/** Told of each config that Loader is about to apply. */
interface Observer {
    void onUpdate(MetaData update);
}
