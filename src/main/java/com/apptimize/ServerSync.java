/*
 * Keeps one client session with a server over a ServerConnection, routes each incoming JSON
 * message by its type field, and builds the outgoing JSON messages. The enabled, network and
 * shutdown flags decide whether the dispatcher connects with its boolean argument set and when it
 * is stopped. Some outgoing messages go straight to the dispatcher. Those passed through enqueue
 * wait in a bounded queue until one incoming message type sets the paused flag; then the queue is
 * sent and later enqueued messages go out at once. The flag-changing methods hold the instance
 * lock, and all message keys and type names come from a static table built when the class loads.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSync {
    /**
     * Static and shared by every instance; it is raised only when DebugLogger.mode is nonzero, and
     * any nonzero value makes sendUpdates include experiments that have no variant id.
     */
    public static int instanceCount = 0;
    final String appKey;
    final String endpoint;
    final String sessionId;
    final ServerConnection dispatcher;
    /**
     * Holds enqueued messages while paused is false; the capacity passed here is 10.
     */
    private final BoundedQueue<JSONObject> pendingQueue = new BoundedQueue<>(10);
    final ExperimentManager experimentManager;
    private final ConfigSyncer configSyncer;
    ApptimizeContext context;
    MessageHandler eventHandler;
    private boolean enabled;
    /**
     * When true, enqueue sends directly; the shown code sets it to true in one handleMessage
     * branch and never back to false.
     */
    private boolean paused = false;
    private boolean networkAvailable = true;
    private boolean shutdown = false;

    public ServerSync(String appKey,
                      String endpoint,
                      String sessionId,
                      ServerConnection dispatcher,
                      ExperimentManager experimentManager,
                      ConfigSyncer configSyncer,
                      ApptimizeContext context,
                      boolean isEnabled) {

        this.appKey = appKey;
        this.endpoint = endpoint;
        this.sessionId = sessionId;
        this.dispatcher = dispatcher;
        this.experimentManager = experimentManager;
        this.configSyncer = configSyncer;
        this.context = context;
        this.enabled = isEnabled;

        // Two separate ExperimentListener objects are registered, one as item listener and one as
        // event listener, each holding a reference to this.
        experimentManager.addItemListener(new ExperimentListener(this));
        experimentManager.addEventListener(new ExperimentListener(this));
        if (DebugLogger.mode != 0) {
            instanceCount++;
        }
    }

    /**
     * The flag passed to the dispatcher is true only when not shut down and either disabled or
     * offline. For example, enabled true, networkAvailable false and shutdown false give true;
     * once shutdown is set the flag is always false.
     */
    public synchronized void connect() {
        boolean unauthorized = false;
        if (!shutdown && (!enabled || !networkAvailable)) {
            {
                unauthorized = true;
            }
        }

        this.dispatcher.connect(new ConnectionCallback(this), unauthorized);
    }

    private synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    private synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Incoming messages on the channel reach this object through the MessageReceiver built here.
     */
    public void register(MessageChannel channel) {
        channel.setReceiver(new MessageReceiver(this));
    }

    public void setEventHandler(MessageHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Going online reconnects, unless shut down, and flushes the dispatcher; going offline calls
     * stopSession, whose condition then holds unless shutdown is set.
     */
    synchronized void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
        if (networkAvailable) {
            flush();
        } else {
            stopSession();
        }
    }

    /**
     * Only a real change acts: setting the same value again just reassigns the field without
     * flushing or stopping.
     */
    public synchronized void setEnabled(boolean isEnabled) {
        boolean wasEnabled = enabled;
        this.enabled = isEnabled;
        if (wasEnabled != isEnabled) {
            if (isEnabled) {
                flush();
            } else {
                stopSession();
            }
        }
    }

    /**
     * Setting shutdown first makes flush skip connect, so the dispatcher is flushed once and then
     * stopped without reconnecting.
     */
    public synchronized void shutdownSync() {
        shutdown = true;
        flush();
        this.dispatcher.stop();
    }

    /**
     * Reached only from synchronized methods, so it runs under the instance lock; connect takes
     * the same lock again, which Java allows because monitors are reentrant.
     */
    private void flush() {
        if (!shutdown) connect();
        this.dispatcher.flush();
    }

    /**
     * Relies on the caller having just updated enabled or networkAvailable; the dispatcher stops
     * only while disabled or offline and not shut down.
     */
    synchronized private void stopSession() {
        if (!shutdown && (!enabled || !networkAvailable)) {
            this.dispatcher.stop();
        }
    }

    /**
     * Not synchronized. Each branch compares the type against one table entry, and a type that
     * matches none falls through to the final branch, which logs the whole message and asks the
     * dispatcher to reconnect.
     */
    public void handleMessage(JSONObject message, ApptimizeContext context) {

        String type = message.optString(strings[36]);

        if (type == null) {
            Logger.logError(logTag, strings[63]);
            this.dispatcher.reconnect();
            return;
        }

        if (type.equals(strings[50])) {
            experimentManager.flushEvents();
            // Unlike the other handler branches, a missing handler here returns without a warning,
            // after events have already been flushed.
            if (eventHandler == null) {
                return;
            }
            eventHandler.refresh();
        } else if (type.equals(strings[43])) {
            logMessage(message);
        } else if (type.equals(strings[56])) {
            rejectMessage(message);
        } else if (type.equals(strings[47])) {
            reset();
        } else if (type.equals(strings[68])) {
            // no action for this message type
        } else if (type.equals(strings[62])) {
            configSyncer.checkSync();
        } else if (type.equals(strings[59])) {
            if (eventHandler == null) {
                Logger.logWarningLocal(logTag, strings[48]);
                return;
            }
            eventHandler.onQuery(message);
        } else if (type.equals(strings[49])) {
            if (eventHandler == null) {
                Logger.logWarningLocal(logTag, strings[55]);
                return;
            }
            eventHandler.onSelect(message);
        } else if (type.equals(strings[51])) {
            if (eventHandler == null) {
                Logger.logWarningLocal(logTag, strings[61]);
                return;
            }
            eventHandler.onHighlight(message);
        } else if (type.equals(strings[40])) {
            if (eventHandler == null) {
                Logger.logWarningLocal(logTag, strings[39]);
                return;
            }
            eventHandler.onCapture(message);
        } else if (type.equals(strings[57])) {
            if (eventHandler == null) {
                Logger.logWarningLocal(logTag, strings[35]);
                return;
            }
            eventHandler.onApply(message);
            eventHandler.refresh();
        } else if (type.equals(strings[38])) {
            // Order matters: paused is set before the queued messages are sent, so anything
            // enqueued from now on bypasses the queue.
            setPaused(true);
            ServerState.markReady();
            sendQueued();
        } else if (type.equals(strings[64])) {
            if (eventHandler == null) {
                Logger.logWarningLocal(logTag, strings[66]);
                return;
            }
            eventHandler.onClear(message);
        } else if (type.equals(strings[65])) {
            try {
                // getJSONObject throws JSONException when the key is absent. The configuration is
                // applied to the experiment manager before its experiments are reported back with
                // UpdateSource.SERVER and -1 as the last argument.
                JSONObject configuration = message.getJSONObject(strings[54]);
                Configuration newConfig = Configuration.fromJson(configuration, context);
                this.experimentManager.applyConfiguration(newConfig);
                sendUpdates(newConfig.getExperiments(), new UpdateContext(
                        this.experimentManager.getUserInfo(),
                        this.experimentManager.getDeviceInfo(),
                        this.experimentManager.getAppInfo(),
                        this.experimentManager.getSessionInfo(),
                        this.experimentManager.getTargetingInfo(),
                        this.experimentManager.getAttributes(),
                        UpdateSource.SERVER,
                        -1)
                );
            } catch (ApptimizeTestException e) {
                Logger.logWarningLocalWithError(logTag, strings[45], e);
            } catch (JSONException e) {
                Logger.logWarningLocalWithError(logTag, strings[60], e);
            }
        } else if (type.equals(strings[52])) {
            sendKeys();
        } else if (type.equals(strings[42])) {
            // optInt yields 0 when the key is missing. Only a code equal to 8 shuts the session
            // down; any other value, including a missing one, logs a warning and reconnects.
            int closeCode = message.optInt(strings[44]);
            if (closeCode == 8) {
                shutdownSync();
                String prefix = "";
                // The server name is added to the error text only when it differs from the fixed
                // table entry.
                if (!strings[67].equals(this.dispatcher.getServerName())) {
                    prefix = strings[58] + this.dispatcher.getServerName();
                }
                Logger.logErrorAlwaysLocal(logTag, strings[41] + (prefix + strings[37]));
            } else {
                Logger.logWarningAlwaysLocal(logTag, strings[46] + message);
                this.dispatcher.reconnect();
            }
        } else {
            Logger.logWarningAlwaysLocal(logTag, strings[53] + message);
            this.dispatcher.reconnect();
        }
    }

    public boolean isConnected() {
        return dispatcher.isConnected();
    }

    /**
     * The caller's object is nested under one key of a new wrapper that also carries a fixed key
     * and value. On JSONException the message is logged and dropped, not retried.
     */
    public void send(JSONObject message) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(strings[24], strings[25]);
            wrapper.put(strings[26], message);
            this.dispatcher.send(wrapper);
        } catch (JSONException e) {
            Logger.logErrorWithError(logTag, strings[23], e);
        }
    }

    /**
     * Before the pause message arrives, messages are held in pendingQueue; afterwards they are
     * sent immediately through send.
     */
    public void enqueue(JSONObject message) {
        if (isPaused()) {
            send(message);
        } else {
            pendingQueue.add(message);
        }
    }

    /**
     * Sends each item returned by items() in that order, each wrapped by send.
     */
    private void sendQueued() {
        for (JSONObject message : pendingQueue.items()) {
            send(message);
        }
    }

    /**
     * A message without the text key is reported through the error log rather than thrown.
     */
    public void logMessage(JSONObject message) {
        try {
            String messageText = message.getString(strings[22]);
            Logger.logInfoAlwaysLocal(logTag, strings[21] + (messageText));
        } catch (JSONException e) {
            Logger.logErrorWithError(logTag, strings[20], e);
        }
    }

    /**
     * Always throws UnsupportedOperationException, which propagates out of handleMessage to
     * whatever called it.
     */
    private void rejectMessage(JSONObject message) {
        throw new UnsupportedOperationException(strings[19]);
    }

    private void reset() {
        experimentManager.flushEvents();
    }

    /**
     * Sent immediately through send, not enqueued, so it does not wait for the pause message.
     */
    public void trackEvent(String name, EventType callback, Map<String, Object> metadata) {
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(strings[5], strings[6]);
            jsonMessage.put(strings[9], name);
            jsonMessage.put(strings[7], callback.getKey());
            JSONObject metadataJSON = new JSONObject(metadata);
            jsonMessage.put(strings[4], metadataJSON);
            send(jsonMessage);
        } catch (JSONException e) {
            Logger.logError(logTag, strings[8]);
        }
    }

    /**
     * Goes through enqueue, so it waits in the queue until the pause message has been handled.
     */
    public void sendMessage(String body) {
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(strings[1], strings[3]);
            jsonMessage.put(strings[2], body);
            enqueue(jsonMessage);
        } catch (JSONException e) {
            Logger.logError(logTag, strings[0]);
        }
    }

    /**
     * Also enqueued. The debug event is logged only after the message has been built and handed to
     * enqueue without a JSONException.
     */
    public void sendHeartbeat(long grace) {
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(strings[13], strings[12]);
            jsonMessage.put(strings[14], grace);
            enqueue(jsonMessage);
            DebugLogger.logEvent(strings[11]);
        } catch (JSONException e) {
            Logger.logError(logTag, strings[10]);
        }
    }

    public void sendUpdates(List<Experiment> experiments, UpdateContext context) {
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(strings[33], strings[34]);

            JSONArray payload = new JSONArray();
            // An experiment is included when it has a variant id or instanceCount is nonzero. With
            // instanceCount 0, experiments with ids 5 and null yield one payload; with
            // instanceCount 1 both are included, the second with a null id.
            for (Experiment experiment : experiments) {
                Long variantId = experiment.getVariantId();
                if (variantId != null
                        || instanceCount != 0) {
                    payload.put(new ExperimentPayload(this, variantId, experiment, context));
                }
            }
            jsonMessage.put(strings[31], payload);
            send(jsonMessage);
        } catch (JSONException e) {
            Logger.logError(logTag, strings[32]);
        }
    }

    /**
     * Uses the dispatcher directly, so this message skips both the queue and the wrapper that send
     * adds.
     */
    public void sendKeys() {
        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(strings[29], strings[28]);

            JSONArray payload = new JSONArray();
            for (String key : experimentManager.getAttributesFor(ScopedMap.newFilter()).keySet()) {
                payload.put(key);
            }
            jsonMessage.put(strings[30], payload);
            this.dispatcher.send(jsonMessage);
        } catch (JSONException e) {
            Logger.logError(logTag, strings[27]);
        }
    }

    /**
     * Flattens every list in the registry into one array of name and default-value entries and
     * sends it directly, like sendKeys.
     */
    public void sendVariables() {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[16], strings[18]);
            JSONArray data = new JSONArray();
            Map<String, List<ApptimizeVar>> apptimizeVars = VariableRegistry.getAll();
            for (List<ApptimizeVar> vars : apptimizeVars.values()) {
                for (ApptimizeVar var: vars) {
                    String name = VarAccessor.getName(var);
                    Object value = VarAccessor.getDefaultValue(var);
                    data.put(new VariablePayload(this, var, name, value));
                }
            }
            message.put(strings[15], data);
            this.dispatcher.send(message);
        } catch (JSONException e) {
            Logger.logError(logTag, strings[17]);
        }
    }

    static final String logTag = ServerSync.class.getSimpleName();
    /**
     * Filled once by the static block below; every message key, type name and log text in this
     * class indexes into it.
     */
    private static final String[] strings;

    // String constants are stored XOR-masked with a repeating five-value cycle
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with a mask chosen by its position modulo 5, so position 7 uses
        // mask 62. Interning makes equal results share one String instance.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 50;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

}
