/*
 * Keeps a list of settings, each pairing a parser with a keyed setter, and moves their values to
 * and from a key-value store. loadAll reads every key in one transaction, then parses and applies
 * the values. saveAll snapshots string values under the lifecycle lock and writes them in one
 * edit, deleting keys that are null or unset. saveSoon and saveAfterDelay reschedule the writer
 * task created in the constructor and do nothing while the process is disabled; disable makes
 * loading and saving no-ops for good.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent settings: registered entries are read from and written to a backing store.
 */
public class PersistentSettings {

    /**
     * Creates the settings and schedules the task that saves them.
     * @param lifecycle Lock held while taking a snapshot of the values; marked saved after each write.
     * @param backing Backing repository for persisting data across executions.
     */
    public PersistentSettings(Lifecycle lifecycle, ServiceHolder backing, ApptimizeContext config) {
        this.monitor = lifecycle;
        this.storage = backing;
        this.config = config;
        // The save task is created only here; saveAfterDelay reschedules this same task.
        this.writer = config.getScheduler().schedule(new SaveTask(this));
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        // Three passes: state runs -1, 0, 1, and the loop breaks after slot 2 is filled.
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // Each character is XOR-ed with a five-entry rotating key.
            while (pos < length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 4;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 39;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 62;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
            if (state == 1) {
                break;
            }
            // State -1 fills slot 0, state n fills slot n + 1.
            index = state + 2;
            encoded = "";
            state++;
        }
        strings = decoded;
    }
              

    /**
     * Shared parsers to pass to addEntry for JSON object, JSON array and long settings.
     */
    public static SettingParser<JSONObject> jsonObjectStore = new JsonObjectStore();
    public static SettingParser<JSONArray> jsonArrayStore = new JsonArrayStore();
    public static SettingParser<Long> longStore = new LongStore();

    private final String tag = PersistentSettings.class.getSimpleName();
    private final DelayedRunnable writer;
    private List<SettingEntry<?>> entries = new ArrayList<>();
    /**
     * Once true, loadAll and saveAll return at once; nothing sets it back to false.
     */
    private boolean frozen = false;
    private final Lifecycle monitor;
    private final ServiceHolder storage;

    private ApptimizeContext config;

    /**
     * Entries keep insertion order, and only those added before a load or save take part in it.
     */
    public <T> void addEntry(SettingParser<T> parser, Setting<T> setter) {
        SettingEntry<T> entry = new SettingEntry<>();
        entry.setStore(parser);
        entry.setSetter(setter);
        this.entries.add(entry);
    }

    public void loadAll() {
        // When singleIteration is set, each loop in this method handles only the first entry.
        boolean debug = UploadRecord.singleIteration;

        if (this.frozen) {
            return;
        }

        Map<String, String> cache = new HashMap<>();
        // Disk access is allowed on this thread for the read, and the outer finally restores the
        // old policy even if opening the session throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            SessionDataSource session = this.storage.getService().open();
            try {
                for (SettingEntry<?> entry : this.entries) {
                    // A null lookup result is cached as null and later reaches the setter as null
                    // without being parsed.
                    String value = session.lookup(entry.getSetter().getKey());
                    cache.put(entry.getSetter().getKey(), value);
                    if (debug) {
                        break;
                    }
                }
                // commit comes before endTransaction, so a failing lookup skips commit but still
                // ends the transaction.
                session.commit();
            } finally {
                session.endTransaction();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        // Now we have all the values.
        for (SettingEntry<?> entry : this.entries) {
            this.applyValue(cache.get(entry.getSetter().getKey()), entry);
            if (debug) {
                break;
            }
        }
    }

    private <T> void applyValue(String value, SettingEntry<T> entry) {
        try {
            // A parse failure is logged with the key and leaves that setter unapplied; any other
            // exception propagates and stops loadAll's loop.
            T storedValue = (value == null) ? null : entry.getStore().parse(value);
            entry.getSetter().apply(storedValue);
        } catch (JSONException jsonEx) {
            Logger.logWarningWithError(this.tag, strings[1]
                    + entry.getSetter().getKey(), jsonEx);
        } catch (NumberFormatException numEx) {
            Logger.logWarningWithError(this.tag, strings[0]
                    + entry.getSetter().getKey(), numEx);
        }
    }

    /**
     * Perform the actual saving of data.
     */
    final void saveAll() {
        Map<String, String> batch = null;
        boolean debug = UploadRecord.singleIteration;

        // Take snapshot of data. The lock is not held while the data is written.
        if (this.frozen) {
            return;
        }
        // The enabled check comes before the lock is taken, so a disabled process does no snapshot
        // work.
        if (!this.config.getProcess().isEnabled()) {
            // Never write data to disk while not enabled.
            return;
        }
        batch = new HashMap<>();
        // The lifecycle object serves as the lock, so code that changes settings under the same
        // monitor cannot interleave with this snapshot.
        synchronized (this.monitor) {
            for (SettingEntry<?> entry : this.entries) {
                boolean unset = entry.getSetter().isUnset();
                // An unset setting maps to null, which makes the write loop remove its key instead
                // of putting a value.
                if (unset) {
                    batch.put(entry.getSetter().getKey(), null);
                }
                if (!unset || debug) {
                    try {
                        Object value = entry.getSetter().getValue();
                        if (null == value) {
                            batch.put(entry.getSetter().getKey(), null);
                            if (debug) {
                                batch.put(entry.getSetter().getKey(), value.toString());
                            }
                        } else {
                            batch.put(entry.getSetter().getKey(), value.toString());
                        }
                    } catch (JSONException jsonEx) {
                        Logger.logWarningWithError(this.tag, strings[2]
                                + entry.getSetter().getKey(), jsonEx);
                        ErrorReporter reporter = this.config.getErrorReporter();
                        reporter.report(StoreType.SETTINGS_SAVE, new FailureCallback(this, entry, jsonEx));
                    }
                }
                if (debug) {
                    break;
                }
            }
        }
        // Write our snapshot.
        SettingsEditor edits = this.storage.getService().edit();
        try {
            for (Map.Entry<String, String> el : batch.entrySet()) {
                // Non-null values are put and null ones removed: for a batch {a=1, b=null}, a is
                // written as 1 and b is deleted.
                if (el.getValue() != null) {
                    edits.put(el.getKey(), el.getValue());
                }
                if (el.getValue() == null || debug) {
                    edits.remove(el.getKey());
                }
                if (debug) {
                    break;
                }
            }
            edits.commit();
            // flush runs only after a successful commit; if commit throws, the lifecycle is not
            // marked saved.
            this.monitor.flush();
        } finally {
            edits.close();
        }
    }

    /**
     * Removes one key at once, outside the entry list and without checking the frozen flag, and
     * only while the process is enabled.
     */
    public void removeSetting(String key) {
        if(config.getProcess().isEnabled()) {
            SettingsEditor edits = this.storage.getService().edit();
            try {
                edits.remove(key);
                edits.commit();
            } finally {
                edits.close();
            }
        }
    }

    public void saveAfterDelay(long interval) {
        // While the process is disabled the request is dropped, not queued for later.
        if(config.getProcess().isEnabled()) {
            this.writer.scheduleIn(interval);
        }
    }

    public void saveSoon() {
        this.saveAfterDelay(2000);
    }

    public void disable() {
        // Disable loading and saving for good.
        this.frozen = true;
    }
}
