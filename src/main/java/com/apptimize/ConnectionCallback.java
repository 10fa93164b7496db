/*
 * Two callbacks for the dashboard connection: opening triggers two sends on the shared ServerSync,
 * and closing only logs a local debug line under ServerSync's tag.
 */
package com.apptimize;

/**
 * Hears the dashboard connection open and close; on opening, ServerSync tells the dashboard the attribute keys
 * and the variables of the app.
 */
class ConnectionCallback {
    final ServerSync sync;

    ConnectionCallback(ServerSync sync) {
        this.sync = sync;
    }

    void onOpen() {
        // Keys go out before variables, both on whichever thread calls onOpen.
        sync.sendKeys();
        sync.sendVariables();
    }

    void onClose() {
        Logger.logDebugLocal(ServerSync.logTag, "dashboard connection closed");
    }
}
