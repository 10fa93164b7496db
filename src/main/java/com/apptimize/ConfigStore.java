/*
 * saveConfig stamps a fetched config with the clock time, writes it as one JSON record through a
 * temporary file, records the sync time and request, then applies it. refresh reads that record
 * back and applies it only when its time is newer than the one held; this lets the constructor
 * load the cache and lets later calls pick up a record written elsewhere. Applying pushes any
 * server state into the ServerStateHolder and logs the update through the manager with its app key
 * and user id. The lock guards lastSyncTime and info only, and apply runs outside it.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last config from the server in a file of the app's cache directory, with the time it came, the data it
 * was fetched with and the signature header it came with, and hands it to the ExperimentManager (also on the next
 * start, before any fetch).
 */
public class ConfigStore {
    static final String TAG = ConfigStore.class.getSimpleName();

    private final ApptimizeContext context;
    private final ExperimentManager manager;
    private final ServerStateHolder stateHolder;
    private final File file;
    /**
     * Null until a config is saved or read; compared with a record's time so old or repeated files
     * are skipped.
     */
    private Long lastSyncTime;
    private StoredConfigInfo info;

    public ConfigStore(ApptimizeContext context, ExperimentManager manager, ServerStateHolder stateHolder) {
        this.context = context;
        this.manager = manager;
        this.stateHolder = stateHolder;
        // The cache file is named after this class's simple name.
        this.file = new File(context.getContext().getCacheDir(), TAG);
        // refresh runs from the constructor, so a cached config may reach the manager before this
        // constructor returns.
        refresh();
    }

    public synchronized Long getLastSyncTime() {
        return lastSyncTime;
    }

    public synchronized StoredConfigInfo getStoredConfigInfo() {
        return info;
    }

    public void saveConfig(ServerConfig config, String requestBody, String signature) {
        long now = context.getClock().now();
        JSONObject record = new JSONObject();
        // A failed write is only logged: the sync time and info still change and the config is
        // still applied, so this process uses it even though the file holds the older record.
        try {
            record.put("time", now).put("key", ExceptionUtils.currentKey()).put("request", requestBody)
                    .put("signature", signature).put("config", config.toJson());
            write(record.toString());
        } catch (JSONException | IOException e) {
            Logger.logWarningWithError(TAG, file.getPath(), e);
        }
        synchronized (this) {
            lastSyncTime = now;
            info = new StoredConfigInfo(ExceptionUtils.currentKey(), requestBody);
        }
        apply(config);
    }

    /**
     * Reads the cache file again (another process or an earlier start may have written it) and applies the config
     * it holds if it is newer than the one held here.
     */
    public void refresh() {
        ServerConfig config;
        synchronized (this) {
            if (!file.exists()) {
                return;
            }
            try {
                JSONObject record = new JSONObject(read());
                long time = record.getLong("time");
                // Equal or older times are skipped: with lastSyncTime 100, a record stamped 100 is
                // not applied again.
                if (lastSyncTime != null && time <= lastSyncTime) {
                    return;
                }
                // Fields change only after the parse succeeds, so a bad file leaves the previous
                // state in place.
                config = ServerConfig.parse(record.getJSONObject("config"), context);
                lastSyncTime = time;
                // A missing key or request is stored as null.
                info = new StoredConfigInfo(record.optString("key", null), record.optString("request", null));
            } catch (JSONException | ConfigException | IOException e) {
                Logger.logWarningWithError(TAG, file.getPath(), e);
                return;
            }
        }
        // apply runs after the lock is released.
        apply(config);
    }

    private void apply(ServerConfig config) {
        if (config.getServerState() != null) {
            stateHolder.update(config.getServerState());
        }
        manager.logEvent(config.getUpdate(), manager.getAppKey(), manager.getUserIdValue());
    }

    private void write(String text) throws IOException {
        // Writing to a .tmp sibling and renaming it over the file means readers see either the
        // whole old record or the whole new one.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        // A failed rename is reported as an IOException naming the target path.
        if (!temp.renameTo(file)) {
            throw new IOException(file.getPath());
        }
    }

    private String read() throws IOException {
        return NetworkClient.read(new FileInputStream(file));
    }
}
