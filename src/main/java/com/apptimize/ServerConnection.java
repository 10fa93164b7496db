/*
 * A single poller thread loops, taking every queued outgoing message and exchanging the batch in
 * one POST. On success it marks the link OPEN, reports onOpen on the first success, delivers the
 * replies and waits a second. On failure it puts the batch back at the front of the queue, drops
 * to CONNECTING, reports onClose if the link was open and waits five seconds. The object's monitor
 * guards the queue, the state and the poller, and send, flush and stop end a wait early. Each
 * thread compares itself with the poller field, so a stopped or replaced thread exits at its next
 * check.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The link to the dashboard, polled over HTTP: each exchange POSTs the messages waiting to be sent as a JSON array
 * to the endpoint and gets the dashboard's messages back as a JSON array, which go to the registered receiver.
 */
class ServerConnection implements MessageChannel {
    private static final String TAG = ServerConnection.class.getSimpleName();
    private static final long POLL_INTERVAL = 1000L;
    private static final long RETRY_INTERVAL = 5000L;

    private final URL endpoint;
    private final List<JSONObject> outgoing = new ArrayList<JSONObject>();
    private ConnectionCallback callback;
    private MessageReceiver receiver;
    private RequestState state = RequestState.IDLE;
    /**
     * The thread currently allowed to poll, or null when stopped.
     */
    private Thread poller;

    ServerConnection(URL endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public synchronized void setReceiver(MessageReceiver receiver) {
        this.receiver = receiver;
    }

    // an unauthorized link (no network, or not enabled) does not open
    synchronized void connect(ConnectionCallback callback, boolean unauthorized) {
        this.callback = callback;
        // The callback is stored even when no thread starts, so a later reconnect uses it. A
        // second connect while a thread is polling starts no second thread.
        if (unauthorized || poller != null) {
            return;
        }
        state = RequestState.CONNECTING;
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread passes itself so its later checks can tell whether it is still the
                // current poller.
                poll(Thread.currentThread());
            }
        }, TAG);
        poller.start();
    }

    synchronized void send(JSONObject message) {
        outgoing.add(message);
        notifyAll();
    }

    synchronized void flush() {
        notifyAll();
    }

    void stop() {
        boolean wasOpen;
        ConnectionCallback cb;
        synchronized (this) {
            // onClose is reported only if the link had been open, and it is called after the lock
            // is released.
            wasOpen = state == RequestState.OPEN;
            state = RequestState.STOPPED;
            // Clearing poller makes the running thread exit at its next check; an exchange already
            // under way still finishes, but its replies are not delivered.
            poller = null;
            cb = callback;
            notifyAll();
        }
        if (wasOpen && cb != null) {
            cb.onClose();
        }
    }

    void reconnect() {
        stop();
        ConnectionCallback cb;
        synchronized (this) {
            cb = callback;
        }
        // Because stop cleared poller, connect starts a fresh thread, while the old one may still
        // be finishing its exchange.
        connect(cb, false);
    }

    String getServerName() {
        return endpoint.getHost();
    }

    synchronized boolean isConnected() {
        return state == RequestState.OPEN;
    }

    private void poll(Thread self) {
        while (true) {
            List<JSONObject> batch;
            synchronized (this) {
                if (poller != self) {
                    return;
                }
                // The queue is copied and cleared under the lock, so messages sent during the
                // exchange wait for the next round.
                batch = new ArrayList<JSONObject>(outgoing);
                outgoing.clear();
            }
            List<JSONObject> incoming;
            try {
                incoming = exchange(batch);
            } catch (IOException | JSONException e) {
                Logger.logWarningWithError(TAG, "dashboard exchange failed", e);
                boolean wasOpen;
                synchronized (this) {
                    // Index 0 puts the failed batch back ahead of messages queued in the meantime,
                    // so the send order is kept.
                    outgoing.addAll(0, batch);
                    // Only the current poller changes the state or reports onClose; a stopped
                    // thread just puts its batch back.
                    wasOpen = state == RequestState.OPEN && poller == self;
                    if (poller == self) {
                        state = RequestState.CONNECTING;
                    }
                }
                if (wasOpen) {
                    callback.onClose();
                }
                if (!pause(self, RETRY_INTERVAL)) {
                    return;
                }
                continue;
            }
            boolean opened;
            MessageReceiver target;
            synchronized (this) {
                if (poller != self) {
                    return;
                }
                // True only on the first success after connecting or after a failure, so onOpen
                // fires once per opening.
                opened = state != RequestState.OPEN;
                state = RequestState.OPEN;
                target = receiver;
            }
            if (opened) {
                callback.onOpen();
            }
            for (JSONObject message : incoming) {
                if (target != null) {
                    target.onMessage(message);
                } else {
                    Logger.logWarningLocal(TAG, "no receiver for " + message);
                }
            }
            if (!pause(self, POLL_INTERVAL)) {
                return;
            }
        }
    }

    // waits for the interval or for a message to send; false once this poller was stopped
    private synchronized boolean pause(Thread self, long interval) {
        // With messages already waiting there is no wait, so the next exchange follows at once; an
        // interrupt ends the poller.
        if (outgoing.isEmpty() && poller == self) {
            try {
                wait(interval);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return poller == self;
    }

    private List<JSONObject> exchange(List<JSONObject> batch) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                // An empty queue still sends [], which gives the dashboard a chance to answer with
                // its messages.
                out.write(new JSONArray(batch).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Any status other than 200 counts as a failure and takes the retry path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("dashboard answered " + connection.getResponseCode());
            }
            JSONArray array = new JSONArray(NetworkClient.read(connection.getInputStream()));
            List<JSONObject> messages = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws for an element that is not an object, which also takes the
                // retry path.
                messages.add(array.getJSONObject(i));
            }
            return messages;
        } finally {
            connection.disconnect();
        }
    }
}
