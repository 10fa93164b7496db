/*
 * Keeps one config record both in memory and in the settings store, under the key config, or
 * config.pending when temp is true. The first getRecord reads and parses the stored JSON once.
 * setRecord and reset replace the cached record and write it out at once through commit. Every
 * method is synchronized on the store, so a load never interleaves with a write.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One persisted slot holding the current config record; writes go straight to storage
public class StateStore {
    private static final String TAG = StateStore.class.getSimpleName();

    private final ServiceHolder holder;
    private final ApptimizeContext context;
    private final String key;
    private UserProfile record;
    private boolean loaded;

    public StateStore(ServiceHolder holder, ApptimizeContext context, boolean temp) {
        this.holder = holder;
        this.context = context;
        this.key = temp ? "config.pending" : "config";
    }

    public synchronized UserProfile getRecord() {
        // loaded is set before the read, so a failed lookup or parse is never retried and later
        // calls return the current record, possibly null.
        if (!loaded) {
            loaded = true;
            final SessionDataSource source = holder.getService().open();
            String stored;
            try {
                stored = source.lookup(key);
                source.commit();
            } finally {
                source.endTransaction();
            }
            if (stored != null) {
                try {
                    // A corrupt or invalid stored config is logged and reported, and record stays
                    // null, as if nothing had been stored.
                    record = UserProfile.fromJson(new JSONObject(stored), context);
                } catch (JSONException | ConfigException e) {
                    Logger.logWarningAlwaysWithError(TAG, key, e);
                    context.getErrorReporter().report(StoreType.CONFIG_ERROR, e);
                }
            }
        }
        return record;
    }

    public synchronized void setRecord(UserProfile newRecord) {
        record = newRecord;
        // Marking the store as loaded stops a later getRecord from overwriting the new record with
        // the stored one.
        loaded = true;
        commit();
    }

    public synchronized void reset() {
        record = null;
        loaded = true;
        commit();
    }

    // Writes the current record (or its absence) to storage
    public synchronized void commit() {
        final SettingsEditor editor = holder.getService().edit();
        try {
            // A null record deletes the key, so after reset the store reads back as empty.
            if (record == null) {
                editor.remove(key);
            } else {
                editor.put(key, record.toJson().toString());
            }
            editor.commit();
        } catch (JSONException e) {
            Logger.logWarningAlwaysWithError(TAG, key, e);
            context.getErrorReporter().report(StoreType.CONFIG_ERROR, e);
        } finally {
            editor.close();
        }
    }
}
