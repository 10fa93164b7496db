/*
 * Owns one single-thread scheduler. scheduleUpload queues one delayed send and ignores calls while
 * that send is still pending; uploadNow queues a send at once. Both run the registered
 * ExperimentManager's sendPendingData. upload builds one JSON body from the app key, user ids,
 * per-variant metrics, attributes, enrolled ids and records, then posts it to each endpoint in
 * turn and returns the first connection that answers with 2xx. After shutdown, every later request
 * is ignored.
 */
package com.apptimize;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the metrics and pending records: after a delay once something was tracked, or at once on request.
 * The upload is posted as JSON to the endpoints that the running config names, one after the other until one accepts it.
 */
final class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    private final String appKey;
    private final long delayMillis;
    /**
     * One thread, so sends never overlap each other.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ExperimentManager manager;
    /**
     * Kept so that a delayed send still pending can be detected.
     */
    private ScheduledFuture<?> scheduled;

    Dispatcher(String appKey, long delayMillis) {
        this.appKey = appKey;
        this.delayMillis = delayMillis;
    }

    synchronized void register(ExperimentManager manager) {
        this.manager = manager;
    }

    synchronized void scheduleUpload() {
        // Calls are coalesced: with a 30000 ms delay, tracking at 0 s and again at 10 s gives one
        // send at 30 s, and a call after that send has finished schedules a new one.
        if (executor.isShutdown() || (scheduled != null && !scheduled.isDone())) {
            return;
        }
        scheduled = executor.schedule(this::send, delayMillis, TimeUnit.MILLISECONDS);
    }

    synchronized void uploadNow() {
        if (!executor.isShutdown()) {
            // Does not cancel a pending delayed send, so both may run one after the other.
            executor.execute(this::send);
        }
    }

    private void send() {
        ExperimentManager target;
        synchronized (this) {
            // The manager is read under the lock, but sendPendingData runs outside it so that
            // scheduling calls are not blocked meanwhile; with nothing registered, a send does
            // nothing.
            target = manager;
        }
        if (target != null) {
            target.sendPendingData();
        }
    }

    HttpURLConnection upload(List<?> endpoints, UserProfile profile, ExperimentStateSnapshot state, Map<String, Object> attributes,
                             Map<String, Object> userAttributes, long version, List<?> items, ConfigSnapshot config) {
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("appKey", appKey);
            json.put("userId", profile.getUserId());
            json.put("customerUserId", profile.getCustomUserId());
            json.put("version", version);
            // per variant, since the snapshot's own JSON keys are hidden strings ("") that hold one value only
            JSONObject metrics = new JSONObject();
            for (Map.Entry<Long, Variant> variant : state.getVariantsById().entrySet()) {
                metrics.put(String.valueOf(variant.getKey()), variant.getValue().toJson());
            }
            json.put("metrics", metrics);
            json.put("metricsVersion", state.getTimestamp());
            json.put("attributes", new JSONObject(attributes));
            json.put("userAttributes", new JSONObject(userAttributes));
            if (config != null) {
                // Enrolled ids are sent only when a config snapshot is given.
                json.put("enrolled", new JSONArray(config.getEnabledIds()));
            }
            json.put("records", new JSONArray(items));
            body = json.toString();
        } catch (JSONException e) {
            Logger.logErrorWithError(TAG, "upload not built", e);
            // A body that cannot be built means no request is made at all.
            return null;
        }
        List<Pair<String, String>> headers = Collections.singletonList(new Pair<String, String>("Content-Type", "application/json"));
        // Endpoints are tried in list order; an empty list returns null without any request.
        for (Object endpoint : endpoints) {
            try {
                // Each endpoint is turned into a string, then a URL, then a URI; a malformed one
                // fails only that attempt, which is logged, and the next endpoint is tried.
                HttpURLConnection connection = new HttpConnection(new URL(String.valueOf(endpoint)).toURI(), HttpMethod.POST, headers).execute(body);
                int code = connection.getResponseCode();
                // Only codes 200 to 299 count, and the accepting connection is returned still
                // open.
                if (code >= 200 && code < 300) {
                    return connection;
                }
                Logger.logWarning(TAG, endpoint + " refused the upload: " + code);
                // A refused connection is closed before the next endpoint is tried.
                connection.disconnect();
            } catch (IOException | URISyntaxException e) {
                Logger.logWarningWithError(TAG, "upload to " + endpoint + " failed", e);
            }
        }
        // Null when every endpoint refused or failed.
        return null;
    }

    synchronized void shutdown() {
        // shutdownNow interrupts a running send and drops queued ones; later schedule and upload
        // calls check isShutdown and do nothing.
        executor.shutdownNow();
    }
}
