/*
 * Records session events and registered variables for a session while a recording gate allows it,
 * then passes variables on to the base handler. Events are keyed by their timestamp in
 * milliseconds. An event merges with a pending variant at the same timestamp unless
 * UploadRecord.forceFresh is set. Variables are keyed by name, each paired with the timestamp of
 * the configured session event. A repeated name is reported as a duplicate and overwritten, so the
 * last registration wins. setConfig and setRecordingEnabled must run before the first handleEvent
 * or handleVariable, since both dereference those fields without a null check.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores variables and events along with their associated data.
 */
class EventRecorder extends EventHandler {
    /**
     * Read-only here; it supplies earlier variants to merge with a new event at the same
     * timestamp.
     */
    private final Map<Long, Variant> pendingEvents;
    /**
     * Written by storeEvent, one variant per timestamp; a later event at the same timestamp
     * replaces the earlier entry.
     */
    private final Map<Long, Variant> events;
    private final Set<Long> eventIds;
    private final Map<String, StoredValue> variablesByName;
    /**
     * Maps a variable name to the timestamp of the session event in force when it was registered.
     */
    private final Map<String, Long> variableIds;
    /**
     * Receives build info from variables that are not StoredValue, and also from StoredValue ones
     * when forceFresh is set.
     */
    private final List<BuildInfo> payloads;
    private final ApptimizeContext sdk;

    private EventReference config;
    private FlagGate recordingEnabled;

    /**
     * @param eventIds Set of timestamps of recorded events.
     * @param variablesByName Map for storing variables indexed by names.
     */
    public EventRecorder(
            Map<Long, Variant> pendingEvents,
            Map<Long, Variant> events,
            Set<Long> eventIds,
            Map<String, StoredValue> variablesByName,
            Map<String, Long> variableIds,
            List<BuildInfo> payloads,
            ApptimizeContext sdk)
    {
        this.pendingEvents = pendingEvents;
        this.events = events;
        this.eventIds = eventIds;
        this.variablesByName = variablesByName;
        this.variableIds = variableIds;
        this.payloads = payloads;
        this.sdk = sdk;
    }

    /**
     * Example: a pending variant at 1000 and a new event at 1000 are merged, unless forceFresh is
     * set, in which case a fresh variant built from the event alone replaces the merge. The result
     * goes into events, never pendingEvents.
     */
    private void storeEvent(SessionEvent event) {
        Variant last = this.pendingEvents.get(event.getTimestampMillis());
        Variant variant;
        if (last != null) {
            variant = Variant.merge(event, last);
            if (UploadRecord.forceFresh)
            {
                variant = Variant.create(event);
            }
        }
        else {
            variant = Variant.create(event);
        }

        // The timestamp set is updated along with the map, so eventIds lists every timestamp
        // stored.
        this.events.put(event.getTimestampMillis(), variant);
        this.eventIds.add(event.getTimestampMillis());
    }

    @Override
    public boolean handleEvent(SessionEvent event) {
        // The gate is checked on every call, so turning it off stops storing at once; the event is
        // still reported as handled.
        if (this.recordingEnabled.check().booleanValue()) {
            storeEvent(event);
        }

        return true;
    }

    /**
     * With forceFresh false, any StoredValue is stored, replacing an earlier one of the same name,
     * and the method returns before the build-info check. A known name also logs a warning and
     * records a DUPLICATE error; a name known only by id logs at info level.
     */
    private void registerVariable(SessionEvent event, StringFormatter variable) {
        // Read once so every branch of this call sees the same value.
        boolean forceFresh = UploadRecord.forceFresh;
        if (variable instanceof StoredValue) {
            final StoredValue trigger = (StoredValue)variable;
            final String key;
            if (this.variablesByName.containsKey(key = trigger.getKey())) {
                if (trigger instanceof TestCall) {
                    // TestCall gets its own duplicate message; with forceFresh set only this
                    // warning is logged, and control falls to the general duplicate handling
                    // below.
                    Logger.logWarningAlways(Loader.TAG, new StringBuilder().append(EventRecorder.strings[0]).append(StringFormatter.format(key)).toString());
                    if (!forceFresh) {
                        this.sdk.getErrorReporter().record(StoreType.DUPLICATE);
                        if (!forceFresh) {
                            this.variablesByName.put(key, trigger);
                            this.variableIds.put(key, event.getTimestampMillis());
                            if (!forceFresh) {
                                return;
                            }
                        }
                    }
                }
                // With forceFresh set, this is where the single DUPLICATE error is recorded; the
                // entry is then overwritten at the common put below.
                Logger.logWarningAlways(Loader.TAG, new StringBuilder().append(EventRecorder.strings[5]).append(StringFormatter.format(key)).toString());
                this.sdk.getErrorReporter().record(StoreType.DUPLICATE);
                if (!forceFresh) {
                    this.variablesByName.put(key, trigger);
                    this.variableIds.put(key, event.getTimestampMillis());
                    if (!forceFresh) {
                        return;
                    }
                }
            }
            // A name with an id but no stored value is only logged at info level, never counted as
            // a duplicate.
            if (this.variableIds.containsKey(key)) {
                if (trigger instanceof TestCall) {
                    Logger.logInfoAlways(Loader.TAG, new StringBuilder().append(EventRecorder.strings[2]).append(StringFormatter.format(key)).append(EventRecorder.strings[1]).toString());
                    if (!forceFresh) {
                        this.variablesByName.put(key, trigger);
                        this.variableIds.put(key, event.getTimestampMillis());
                        if (!forceFresh) {
                            return;
                        }
                    }
                }
                Logger.logInfoAlways(Loader.TAG, new StringBuilder().append(EventRecorder.strings[3]).append(StringFormatter.format(key)).append(EventRecorder.strings[4]).toString());
            }
            // Common store: the name's value and its event timestamp are written together, so both
            // maps keep the same keys.
            this.variablesByName.put(key, trigger);
            this.variableIds.put(key, event.getTimestampMillis());
            if (!forceFresh) {
                return;
            }
        }
        // Reached for non-StoredValue variables, or for any variable when forceFresh is set, so a
        // StoredValue that is also build info adds a payload only in that mode.
        if (variable instanceof BuildInfoValue) {
            this.payloads.add(((BuildInfoValue)variable).getBuildInfo());
        }
    }

    @Override
    public boolean handleVariable(StringFormatter variable) {
        // Recording needs a configured session event and an open gate; either way the base
        // handler's result is returned.
        if (this.config.get() != null) {
            if (this.recordingEnabled.check().booleanValue()) {
                registerVariable(this.config.get(), variable);
            }
        }
        return super.handleVariable(variable);
    }

    /**
     * Both static setters return their argument so a caller can assign and use the value in one
     * expression.
     */
    static EventReference setConfig(EventRecorder recorder, EventReference config) {
        recorder.config = config;
        return config;
    }

    static FlagGate setRecordingEnabled(EventRecorder recorder, FlagGate recordingEnabled) {
        recorder.recordingEnabled = recordingEnabled;
        return recordingEnabled;
    }

    // String decryption
    private static final String[] strings;

    static {
        // Fills the six-entry strings table in index order 0 to 5 and assigns it on the last step;
        // registerVariable reads every entry to build its log messages.
        String[] result = new String[6];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int decoded;
            if (length <= 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0 && limit > pos) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 126;
                                break;
                            case 1:
                                key = 98;
                                break;
                            case 2:
                                key = 82;
                                break;
                            case 3:
                                key = 54;
                                break;
                            default:
                                key = 12;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    decoded = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = result;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = result;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = result;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = result;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            strings = result;
                            break outer;
                        default:
                            target[index] = value;
                            target = result;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }
}
