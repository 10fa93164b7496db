package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Callbacks for a connection's open, incoming text, connection check, close and cancellation, plus
 * hooks around each request and its JSON response.
 */
interface ResponseListener {
    void onOpen();

    void onMessage(String data);

    boolean isConnected();

    void onClose();

    void cancel();

    void onRequest(RecordBuilder<?, ?> request, RequestState requestState);

    void onResponse(List<JSONObject> next, HttpURLConnection con);

}
