package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Hands a fetched config to the syncer and marks the fetch as done. */
class FetchResultCallback {
    final ConfigSyncer syncer;
    final AtomicBoolean result;
    final String encodedIds;

    FetchResultCallback(ConfigSyncer syncer, AtomicBoolean result, String encodedIds) {
        this.syncer = syncer;
        this.result = result;
        this.encodedIds = encodedIds;
    }

    void onResponse(JSONObject json, HttpURLConnection conn) {
        syncer.handleResponse(json, conn, encodedIds);
        result.set(true);
    }
}
