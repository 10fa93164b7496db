/*
 * Blocking HTTP calls for config fetches, user-id lists for an event, and device-token
 * registration. Each builds a connection through send(), checks for a 200 answer, reads the body
 * with read(), and hands the result to a callback before the finally block disconnects. fetch()
 * reports success only, while fetchIds() and registerToken() call either a success or a failure
 * callback, never both. Network, URI and JSON errors are logged and do not escape.
 */
package com.apptimize;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's HTTP client: fetches the config from a server URL and registers the device token. Both calls
 * return once the answer has been handed to the callback.
 */
public class NetworkClient {
    static final String TAG = NetworkClient.class.getSimpleName();

    /**
     * Every request is built by this factory, which is given this client.
     */
    private final HttpRequestFactory requests = new ConnectionFactoryAdapter(this);
    private final String registrationUrl;

    public NetworkClient(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    /**
     * GETs the config, or POSTs the pending data when there is some; a 200 answer with a JSON object goes to the
     * callback.
     */
    public void fetch(String url, String pending, FetchResultCallback callback) {
        HttpURLConnection conn = null;
        try {
            // A null pending string means a GET with no body and no Content-Type header; any other
            // value, even an empty string, is POSTed.
            conn = send(url, pending == null ? HttpMethod.GET : HttpMethod.POST, pending);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // On a non-200 answer the callback is not called at all; fetch has no failure
                // path.
                Logger.logWarning(TAG, url + " " + conn.getResponseCode());
                return;
            }
            // The callback receives the connection while it is still open; it is disconnected in
            // finally right after onResponse returns, so it must not be kept.
            callback.onResponse(new JSONObject(read(conn.getInputStream())), conn);
        } catch (IOException | URISyntaxException | JSONException | IllegalArgumentException e) {
            Logger.logWarningWithError(TAG, url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * GETs a JSON array of user ids for the event.
     */
    public void fetchIds(String url, String eventName, FetchListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = send(url, HttpMethod.GET, null);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONArray ids = new JSONArray(read(conn.getInputStream()));
                Set<String> userIds = new HashSet<String>();
                // Ids go into a set, so duplicate ids in the array count once.
                for (int i = 0; i < ids.length(); i++) {
                    userIds.add(ids.getString(i));
                }
                listener.onSuccess(eventName, userIds);
                // Returning here skips the onFailure call after the finally block.
                return;
            }
            Logger.logWarning(TAG, url + " " + conn.getResponseCode());
        } catch (IOException | URISyntaxException | JSONException | IllegalArgumentException e) {
            Logger.logWarningWithError(TAG, url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached on a non-200 answer and on any caught exception, so every path that does not
        // succeed tells the listener.
        listener.onFailure(eventName);
    }

    /**
     * POSTs the token and the service's process name to the registration URL.
     */
    public void registerToken(String token, String processName, TokenCallback callback) {
        HttpURLConnection conn = null;
        try {
            // The body is a two-element JSON array: the token first, then the process name.
            conn = send(registrationUrl, HttpMethod.POST, new JSONArray().put(token).put(processName).toString());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                callback.onSuccess();
                return;
            }
            Logger.logWarning(TAG, registrationUrl + " " + conn.getResponseCode());
        } catch (IOException | URISyntaxException | RuntimeException e) {
            // String.valueOf hands the log a non-null string even when no registration URL was
            // given.
            Logger.logWarningWithError(TAG, String.valueOf(registrationUrl), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        callback.onFailure();
    }

    private HttpURLConnection send(String url, HttpMethod method, String body) throws IOException, URISyntaxException {
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        if (body != null) {
            // The JSON content type is only declared when there is a body to send.
            headers.add(new Pair<String, String>("Content-Type", "application/json; charset=utf-8"));
        }
        return requests.createRequest(new URI(url), method, headers).execute(body);
    }

    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the stream reports -1; each pass appends only the n bytes actually read.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a UTF-8 character split across two
            // 4096-byte reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
