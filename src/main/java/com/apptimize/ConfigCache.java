/*
 * Keeps per-device state for a config cache. At construction it optionally resolves the current
 * process name, loads remote and local cache entries, reads a key file once, and derives opt-out
 * and enable flags from JSON-array sets kept in PreferenceStore. Later, applyConfig stores a set
 * parsed from server JSON and may switch the instance to enabled, firing onConfigReady on that
 * change. logMessage reads enabled under the instance lock and fans each message out to one or
 * more log levels. flushPending hands the loaded label and any user key to the error reporter, and
 * the static initializer decodes the lookups table before any other member reads it.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {

    private static final String LOG_TAG = ConfigCache.class.getSimpleName();

    private final Context appContext;
    /**
     * Empty means no process suffix is added to cache and file names.
     */
    private String processName = "";
    /**
     * Loaded in the constructor and set back to null by flushPending once reported.
     */
    CacheEntry remoteConfig = null;
    CacheEntry localConfig = null;
    private String userKey = null;
    /**
     * Read and written under the instance lock through getEnabled, setEnabled and applyConfig.
     */
    private boolean enabled = false;
    private boolean whitelisted = false;
    private final boolean useSandbox;
    private final boolean optedOut;
    /**
     * Null unless the constructor took the sandbox or per-process branch.
     */
    private final File cacheFile;

    /**
     * With neither sandbox nor per-process mode, the else branch skips all disk and preference
     * reads and starts enabled. Otherwise state is loaded from storage, and enabled starts equal
     * to whitelisted.
     */
    public ConfigCache(final Context appContext, final ApptimizeContext configContext, boolean withPids,
                       boolean useSandbox) {
        this.appContext = appContext.getApplicationContext();
        this.useSandbox = useSandbox;

        if (useSandbox || withPids) {
            if (withPids) {
                // Finds this process among the running app processes by PID. Any failure,
                // including a null list, leaves processName empty, so unsuffixed names are used.
                try {
                    final int pid = android.os.Process.myPid();
                    final ActivityManager manager = (ActivityManager) appContext.getSystemService(lookups[15]);
                    List<ActivityManager.RunningAppProcessInfo> infoList = manager.getRunningAppProcesses();

                    for (ActivityManager.RunningAppProcessInfo info : infoList) {
                        if (info.pid == pid) {
                            this.processName = info.processName;
                            break;
                        }
                    }
                } catch (final Exception e) {
                    // Ignored: the default cache names are used without a process name.
                }
            }

            // Both cache names depend on processName, so it has to be resolved before these loads.
            remoteConfig = FlagStorage.loadEntry(appContext, configContext, buildCacheName());
            if (null != remoteConfig) {
                Logger.logDebugLocal(LOG_TAG,
                        lookups[14] + remoteConfig.getDate().getTime() + " " + remoteConfig.getDate()
                                + lookups[11] + remoteConfig.getLabel());
            }
            localConfig = FlagStorage.loadLocalEntry(appContext, configContext, buildSetCacheName());
            if (null != localConfig) {
                Logger.logDebugLocal(LOG_TAG,
                        lookups[13] + localConfig.getDate().getTime() + " " + localConfig.getDate());
            }

            // Disk reads are permitted only around the file check and read, and the previous
            // thread policy is restored even if reading throws.
            final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskReads();
            try {
                cacheFile = new File(appContext.getCacheDir(), cacheFileName());
                userKey = readCacheFile();
            } finally {
                StrictMode.setThreadPolicy(oldThreadPolicy);
            }

            // A key found in the file is copied into the stored set and the file is deleted, so
            // the file's key is read only once.
            if (null != userKey) {
                persistKey();
                cacheFile.delete();
            }

            // When a non-empty label's first piece from split("") equals a lookup entry, a fixed
            // lookup value replaces any key taken from the file.
            if (null != remoteConfig && null != remoteConfig.getLabel() &&
                    remoteConfig.getLabel().length() > 0 &&
                    remoteConfig.getLabel().split("")[0].equals(lookups[7])) {
                userKey = lookups[10];
                persistKey();
            }

            // Applies only when no key is set yet. The remote date must fall before the local date
            // plus one minute: remote 1,000,000 ms and local 950,000 ms gives 1,000,000 <
            // 1,010,000, which matches.
            if (null == userKey && null != remoteConfig && null != localConfig &&
                    (remoteConfig.getDate().getTime() < localConfig.getDate().getTime() + 60000)) {
                userKey = lookups[9];
                persistKey();
            }

            // The device counts as opted out when its current key is in this stored set.
            final Set<String> excepted = readSet(lookups[8]);
            optedOut = excepted.contains(ExceptionUtils.currentKey());
            Logger.logDebugLocal(LOG_TAG, lookups[6] + optedOut + lookups[12] + excepted);

            // Whitelisting reads a second stored set, and a whitelisted device starts out enabled.
            final Set<String> whiteListedKeys = readSet(lookups[5]);
            whitelisted = whiteListedKeys.contains(ExceptionUtils.currentKey());
            enabled = whitelisted;
        }
        else {
            cacheFile = null;
            optedOut = false;
            userKey = null;
            whitelisted = false;
            enabled = true;
        }
    }

    /**
     * Returns the file's first token, using the charset and delimiter from the table. It returns
     * null when the file is absent or reading fails. An empty file makes next() throw, and the
     * catch turns that into null. This needs a non-null cacheFile.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        String result = null;

        try {
            scanner = new Scanner(cacheFile, lookups[36]);
            result = scanner.useDelimiter(lookups[37]).next();
        } catch (final Exception e) {
            Logger.logDebugLocal(LOG_TAG, lookups[35] + e);
        } finally {
            if(scanner != null) {
                scanner.close();
            }
        }

        return result;
    }

    /**
     * Adds the current device key to a stored JSON-array set. The HashSet drops duplicates, so
     * repeated calls store the key only once.
     */
    private void persistKey() {
        final String currentKey = ExceptionUtils.currentKey();
        Logger.logWarningAlways(LOG_TAG, lookups[24] + userKey);

        final Set<String> excepted = readSet(lookups[25]);
        excepted.add(currentKey);
        storeValue(lookups[26], new JSONArray(excepted).toString());
    }

    /**
     * Stores the second parsed set for later constructor runs. Then, inside a finally so it runs
     * even if storing throws, it enables the device when its key is in the first set.
     */
    public void applyConfig(final JSONObject jsonConfig) {

        final Set<String> optOuts = parseSet(jsonConfig, lookups[21]);
        try {
            final Set<String> whiteListed = parseSet(jsonConfig, lookups[20]);
            storeValue(lookups[19], new JSONArray(whiteListed).toString());
        } finally {
            //  enable this device right away when its key is listed
            if (optOuts.contains(ExceptionUtils.currentKey())) {
                final boolean justThen;
                // Testing and updating under the lock means only one caller sees a given
                // false-to-true change. onConfigReady then fires once for that change, outside the
                // lock.
                synchronized (this) {
                    justThen = !enabled;
                    enabled = true;
                    whitelisted = true;
                }

                if (justThen) {
                    Apptimize.onConfigReady();
                }
            }
        }
    }

    /**
     * With process name "p" and key "k", the name is the second prefix followed by "pk". Without a
     * process name, it is the first prefix followed by "k".
     */
    private String cacheFileName() {
        return processName.equals("")
                ? lookups[33] + ExceptionUtils.currentKey()
                : lookups[34] + processName+"" + ExceptionUtils.currentKey();
    }

    /**
     * An empty processName selects the shared name. Any other value is appended to a prefix, so
     * each process gets its own entry.
     */
    private String buildCacheName() {
        return processName.equals("") ? lookups[28] : lookups[27] + processName;
    }

    private String buildSetCacheName() {
        return processName.equals("") ? lookups[18] : lookups[17] + processName;
    }

    public synchronized boolean getEnabled() {
        return enabled;
    }

    /**
     * Resolves through FlagStorage with the same name the constructor loaded from.
     */
    public String getCachePath(final Context context) {
        return FlagStorage.cacheFile(context, buildCacheName()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false and logs nothing while disabled.
     */
    public boolean logMessage(final ApptimizeOptions.LogLevel logLevel, final String tag,
                              final String message) {
        if (getEnabled()) {
            // The prefix depends on whitelisting, sandbox mode and the static toggle. A
            // whitelisted device with the toggle off gets a prefix that embeds its key.
            String gated = "";
            if (whitelisted && !Apptimize.toggle) {
                gated = lookups[32] + ExceptionUtils.currentKey() + lookups[31];
            }
            else if (useSandbox) {
                gated = Apptimize.toggle ? lookups[29] : lookups[30];
            }
            else {
                gated = lookups[29];
            }
            gated += message;
            // With the toggle off, each level writes one line. With it on, the chosen level and
            // every more severe one are written, so DEBUG gives four lines and VERBOSE five.
            switch (logLevel) {
                case DEBUG:
                    Logger.logDebugAlwaysLocal(tag, gated);
                    if (Apptimize.toggle) {
                        Logger.logInfoAlwaysLocal(tag, gated);
                        if (Apptimize.toggle) {
                            Logger.logWarningAlwaysLocal(tag, gated);
                            if (Apptimize.toggle) {
                                Logger.logErrorAlwaysLocal(tag, gated);
                            }
                        }
                    }
                    break;
                case INFO:
                    Logger.logInfoAlwaysLocal(tag, gated);
                    if (Apptimize.toggle) {
                        Logger.logWarningAlwaysLocal(tag, gated);
                        if (Apptimize.toggle) {
                            Logger.logErrorAlwaysLocal(tag, gated);
                        }
                    }
                    break;
                // NONE writes nothing but still returns true.
                case NONE:
                    break;
                case VERBOSE:
                    Logger.logVerboseAlwaysLocal(tag, gated);
                    if (Apptimize.toggle) {
                        Logger.logDebugAlwaysLocal(tag, gated);
                        Logger.logInfoAlwaysLocal(tag, gated);
                        Logger.logWarningAlwaysLocal(tag, gated);
                        Logger.logErrorAlwaysLocal(tag, gated);
                    }
                    break;
                case WARNING:
                    Logger.logWarningAlwaysLocal(tag, gated);
                    if (Apptimize.toggle) {
                        Logger.logErrorAlwaysLocal(tag, gated);
                    }
                    break;
                case ERROR:
                    Logger.logErrorAlwaysLocal(tag, gated);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes data to cacheFile in the table's charset, replacing earlier contents. It returns
     * false on an IOException from the charset, open or write, and true on success. A failing
     * close also yields false, because a return in finally replaces the earlier true.
     */
    public synchronized boolean writeCache(final String data) {
        final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream output = null;

            try {
                output = new FileOutputStream(cacheFile);
                final byte[] dataBytes = data.getBytes(lookups[16]);
                output.write(dataBytes, 0, dataBytes.length);
                output.flush();
                return true;
            } catch (final IOException e) {
                return false;
            } finally {
                if (null != output) {
                    try {
                        output.close();
                    } catch (final IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    /**
     * Disk writes are allowed around the delete, and the prior thread policy is restored
     * afterwards.
     */
    public synchronized void deleteCache() {
        final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    /**
     * True only when the device is neither opted out nor enabled. Both false gives true; either
     * one true gives false.
     */
    public synchronized boolean isAvailable() {
        return !optedOut && !enabled;
    }

    /**
     * Builds a fresh set on each call, so callers can change it freely. A missing value gives an
     * empty set. On a JSON error, the set keeps only the entries added before the error.
     */
    private synchronized Set<String> readSet(final String key) {
        final Set<String> excepted = new HashSet<String>();
        final String stored = PreferenceStore.getInstance().getString(appContext, key, null);

        if (null != stored) {
            try {
                final JSONArray readExceptions = new JSONArray(stored);
                for (int i = 0; i != readExceptions.length(); ++i) {
                    excepted.add(readExceptions.getString(i));
                }
            } catch (final JSONException e) {
                Logger.logErrorWithError(LOG_TAG, lookups[22], e);
            }
        }

        return excepted;
    }

    private synchronized void storeValue(final String key, final String value) {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    /**
     * optJSONArray yields null for a missing or non-array key, which gives an empty set. A bad
     * element is logged and skipped while the rest are kept.
     */
    private static Set<String> parseSet(JSONObject jsonObject, String key) {
        final Set<String> ret = new HashSet<String>();
        final JSONArray array = jsonObject.optJSONArray(key);
        if (null != array) {
            for (int i = 0; i != array.length(); ++i) {
                try {
                    ret.add(array.getString(i));
                } catch (final JSONException e) {
                    Logger.logErrorWithError(LOG_TAG, lookups[23], e);
                }
            }
        }
        return ret;
    }

    /**
     * Reports the remote label, as an empty map when there is none. It then clears remoteConfig so
     * a later call does not report it again.
     */
    public void flushPending(ApptimizeContext configContext) {
        if (null != remoteConfig) {
            final Map<String, String> label = new HashMap<String, String>();
            if (null != remoteConfig.getLabel() && remoteConfig.getLabel().length() > 0) {
                label.put(lookups[4], remoteConfig.getLabel());
            }
            configContext.getErrorReporter().put(StoreType.REMOTE_CONFIG, label);
            remoteConfig = null;
        }
        // A non-empty user key is reported. With no key, an opted-out device has its USER_KEY
        // entry removed instead.
        if (null != userKey && userKey.length() != 0) {
            final Map<String, String> key = new HashMap<String, String>();
            key.put(lookups[3], userKey);
            configContext.getErrorReporter().put(StoreType.USER_KEY, key);
        }
        else if (optedOut) {
            configContext.getErrorReporter().remove(StoreType.USER_KEY);
        }
    }

    /**
     * listFiles returns null when the directory cannot be listed. Both that case and an empty
     * directory return early.
     */
    public static void cleanupOldCaches(final Context appContext, final ApptimizeContext configContext) {
        final File cacheDir = FlagStorage.cacheDir(appContext);
        final File[] cacheFiles = cacheDir.listFiles();

        if (cacheFiles == null || cacheFiles.length <= 0) {
            return;
        }

        // Each file whose name starts with any of the three prefixes is passed to loadEntry by
        // name.
        for (final File cacheFile : cacheFiles) {
            if (cacheFile.getName().startsWith(lookups[2]) ||
                    cacheFile.getName().startsWith(lookups[1]) ||
                    cacheFile.getName().startsWith(lookups[0])) {
                FlagStorage.loadEntry(appContext, configContext, cacheFile.getName());
            }
        }
    }

    // Encoded strings, decoded in place when the class loads.
    private static final String[] lookups = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
    };

    static {
        // Runs once at class load and replaces each entry in place, so every other member reads
        // the decoded values.
        for (int index = 0; index < lookups.length; index++) {
            lookups[index] = decode(lookups[index]);
        }
    }

    // XORs each character with a mask that repeats every five positions.
    private static String decode(final String encoded) {
        // Works on a copy of the characters, choosing the mask by position % 5; position 7, for
        // example, uses case 2. The result is interned, so equal outputs share one instance.
        final char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            final int mask;
            switch (position % 5) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 11;
                    break;
                case 2:
                    mask = 7;
                    break;
                case 3:
                    mask = 93;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
        }
        return new String(chars).intern();
    }
}
