/*
 * Forwards each channel message to ServerSync.handleMessage together with that ServerSync's own
 * context.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hands the messages of a channel to ServerSync.
 */
class MessageReceiver {
    final ServerSync sync;

    MessageReceiver(ServerSync sync) {
        this.sync = sync;
    }

    void onMessage(JSONObject message) {
        sync.handleMessage(message, sync.context);
    }
}
