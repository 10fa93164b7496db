/*
 * Keeps the server configuration current: attemptSync picks candidate URLs from the shared server
 * state, tryFetch hands each one to the network client with a callback, and handleResponse stores
 * the parsed config unless a config cache takes it. A shared CountDownLatch records whether a
 * config is still awaited, and create opens it at once when the last sync is still within one
 * refresh interval. computeDelay sets the refresh task's interval, and it runs again whenever the
 * sync predicate's conditions change or an activity starts. In a non-primary process, checkSync
 * goes through a dispatcher bound in the constructor instead of the refresh task.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodically fetches the configuration from the server and releases the config latch once a
 * configuration has been loaded.
 */
public class ConfigSyncer implements Lifecycle, ConditionListener {

    static final String TAG = ConfigSyncer.class.getSimpleName();
    /**
     * Decoded strings used as log messages, dispatcher method keys and a response header name; the
     * static initializer fills them before any instance exists.
     */
    private static final String[] strings;
    private final RefreshScheduler refreshTask;
    private final NetworkClient networkClient;
    private final ConfigStore experiments;
    private final SyncClock clock;
    private final CountDownLatch latch;
    private final ConfigCache configCache;
    private final SyncPredicate predicate;
    private final ServerStateHolder stateHolder;
    /**
     * When non-null, this overrides both server-provided intervals in computeDelay.
     */
    private final Long overrideMs;
    /**
     * Whenever no userId is set, this makes attemptSync use the forced URL list whatever the latch
     * state.
     */
    private final boolean forceSync;
    /**
     * Stays null if the constructor's method lookup throws, which is why each use is null-checked;
     * variantRecord is handled the same way.
     */
    private MethodDispatcher fetcher;
    private ApptimizeContext context;
    private VariantRecord variantRecord;
    /**
     * Holds the app token from the options or the default token; userIds is that single value
     * serialized by JsonMapper with three empty lists.
     */
    private final String userId;
    private final String userIds;

    // Encoded string table, decoded once when the class is loaded.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, so the keys repeat
     * every five characters; for index 7, 7 % 5 = 2 selects 45. The result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private String getUserIdFrom(Properties modeCustomOptions) {
        String token = ApptimizeCore.getAppToken(modeCustomOptions);
        return (token == null) ? Config.DEFAULT_APP_TOKEN : token;
    }

    private ConfigSyncer(NetworkClient networkClient, ConfigStore experiments, Properties modeCustomOptions, CountDownLatch latch, ConfigCache configCache, SyncPredicate predicate, ServerStateHolder stateHolder, ApptimizeContext params, boolean forceSync) {
        this.networkClient = networkClient;
        this.experiments = experiments;
        this.clock = params.getClock();
        this.latch = latch;
        this.configCache = configCache;
        this.predicate = predicate;
        this.stateHolder = stateHolder;
        this.context = params;
        this.forceSync = forceSync;
        this.overrideMs = ApptimizeCore.getFlushIntervalMs(modeCustomOptions);

        userId = getUserIdFrom(modeCustomOptions);
        if (userId != null) {
            List<String> ids = new ArrayList<>();
            ids.add(userId);
            userIds = JsonMapper.toJson(ids, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        } else {
            userIds = null;
        }

        // On NoSuchMethodException the error is logged and construction continues, leaving
        // unassigned any binding that was not reached.
        try {
            variantRecord = new MethodBinderBuilder(this)
                    .addMethod(strings[11], ConfigSyncer.class.getDeclaredMethod(""))
                    .bind(params.getProcess());

            fetcher = new DispatcherBuilder(this)
                    .addMethod(strings[8], ConfigSyncer.class.getDeclaredMethod(""))
                    .addMethod(strings[9], ConfigSyncer.class.getDeclaredMethod(""))
                    .build(params.getProcess());
        } catch (NoSuchMethodException e) {
            Logger.logErrorAlwaysWithError(TAG, strings[10], e);
        }

        // Seeded with the stored last sync time, which may be null; the task is only started
        // later, by create.
        refreshTask = clock.createScheduler(new ConfigRefreshRunnable(this, params), experiments.getLastSyncTime());
        if (fetcher != null) fetcher.invoke(strings[7]);
    }

    @Override
    public long getVersion() {
        // Reports the latch's remaining count; 0 means no config is still awaited.
        return latch.getCount();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void flush() {
    }

    /**
     * Counts down the active config latch and reports the remaining count.
     */
    final void releaseLatch() {
        latch.countDown();
        // Passes the count after the decrement, so a latch that started at 1 reports 0.
        if (variantRecord != null) variantRecord.invoke(strings[17], getVersion(), new Object[]{});
    }

    /**
     * Reports the latch release once its count has reached zero.
     */
    private void checkLatchReleased() {
        context.getProcess().checkState();
        if (latch.getCount() > 0) {
            // Still waiting for config
            return;
        }

        // Only reached at count 0, where CountDownLatch.countDown has no effect, so the record
        // still receives 0.
        releaseLatch();
    }

    /**
     * Creates a syncer and starts its refresh task. The latch is released right away when the
     * last sync happened less than one refresh interval ago.
     */
    public static ConfigSyncer create(NetworkClient networkClient, ConfigStore experiments, Properties customOptions, CountDownLatch latch, ConfigCache configCache, SyncPredicate predicate, ServerStateHolder stateHolder, ApptimizeContext params, boolean forceSync) {
        ConfigSyncer syncer = new ConfigSyncer(networkClient, experiments, customOptions, latch, configCache, predicate, stateHolder, params, forceSync);

        stateHolder.register(syncer);

        // Registers this syncer as the predicate's listener; onConditionsChanged then recomputes
        // the interval.
        syncer.attachPredicate(predicate);
        // computeDelay also sets the task's interval, which is why it runs before start.
        long wait = syncer.computeDelay();
        Long lastSyncTimestamp = experiments.getLastSyncTime();
        if (lastSyncTimestamp != null) {
            // Example: wait 60,000 ms, last sync at 1,000,000 and now 1,030,000; because 1,030,000
            // < 1,060,000 the latch opens immediately. With no stored sync time the latch is left
            // alone.
            if (params.getClock().now() < lastSyncTimestamp + wait) {
                latch.countDown();
            }
        }

        syncer.refreshTask.start();

        return syncer;
    }

    /**
     * Picks the refresh interval and applies it to the refresh task.
     */
    public long computeDelay() {
        long delay;
        synchronized (stateHolder) {
            // Precedence: the options override first, then the allowed interval when the predicate
            // allows or is absent, else the restricted interval. Holding the stateHolder lock
            // keeps the state read and setInterval together.
            if (overrideMs != null) {
                delay = overrideMs;
            } else if (predicateAllows()) {
                delay = stateHolder.current().getAllowedInterval();
            } else {
                delay = stateHolder.current().getRestrictedInterval();
            }
            refreshTask.setInterval(delay);
        }
        return delay;
    }

    /**
     * Cancels the config refresh task.
     */
    public void cancelRefresh() {
        refreshTask.cancel();
    }

    public void checkSync() {
        // The primary process runs the refresh task at once; any other process uses the dispatcher
        // and does nothing if binding failed.
        if (context.getProcess().isPrimary()) {
            refreshTask.scheduleNow();
            return;
        }
        if (fetcher != null) fetcher.invoke(strings[1]);
    }

    /**
     * Tries each candidate URL in turn.
     *
     * @return true once a fetch succeeds; false if we ran out of URLs to try
     */
    final boolean attemptSync() {
        Logger.logDebug(TAG, strings[4]);

        List<String> urls;
        String userId;

        // With a userId the state holder is not consulted: the only candidate is that value, and
        // userIds is sent with it.
        if (this.userId != null) {
            List<String> ids = new ArrayList<>();
            ids.add(this.userId);
            urls = ids;
            userId = userIds;
        } else {
            // Locks experiments before stateHolder; code that takes both must keep this order to
            // avoid deadlock.
            synchronized (experiments) {
                synchronized (stateHolder) {
                    // Forced list when forceSync is set; while the latch is closed, all URLs if
                    // the predicate allows and a sync has happened before, otherwise the
                    // fallback-first list; once the latch is open, the active list.
                    if (forceSync) {
                        urls = stateHolder.current().getForcedUrls();
                    } else if (latch.getCount() > 0) {
                        // We are waiting for an active config, source of URLs may differ
                        if (predicateAllows() && experiments.getLastSyncTime() != null) {
                            urls = stateHolder.current().getAllUrls();
                        } else {
                            urls = stateHolder.current().getFallbackFirstUrls();
                        }
                    } else {
                        urls = stateHolder.current().getActiveUrls();
                    }
                    // The local userId shadows the field and carries the encoded string passed to
                    // every tryFetch.
                    userId = stateHolder.current().getEncodedUrls();
                }
            }
        }

        // Stops at the first URL that succeeds; an empty list skips the loop and returns false
        // after the warning.
        for (String url : urls) {
            if (tryFetch(url, userId)) {
                Logger.logInfo(TAG, strings[2] + url + strings[5]);
                return true;
            }
            Logger.logInfo(TAG, strings[3] + url);
        }
        Logger.logWarning(TAG, strings[6] + urls);

        return false;
    }

    /**
     * Resets the server state when more than 72 hours have elapsed since the last sync.
     */
    void expireIfStale() {
        Long lastSync = experiments.getLastSyncTime();
        // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, or 72 hours. With the last sync at 0 and now
        // exactly 259,200,000 the method returns, so only more than 72 hours goes on; a missing
        // sync time also returns.
        if (lastSync == null || lastSync + 3 * 24 * 60 * 60 * 1000L >= this.clock.now()) {
            return;
        }
        ServerState currentState = stateHolder.current();
        // A state already on the default server is not reset.
        if (currentState.isDefaultServer()) {
            return;
        }

        long expirationWindowHours = 72L;
        Logger.logWarning(TAG, strings[21] + expirationWindowHours + strings[23]);
        Logger.logWarning(TAG, strings[20] + currentState);
        Logger.logWarning(TAG, strings[22]);
        // After the reset a refresh is scheduled immediately rather than waiting out the interval.
        stateHolder.reset();
        Logger.logWarning(TAG, strings[19] + stateHolder.current());
        Logger.logWarning(TAG, strings[24]);
        refreshTask.scheduleNow();
    }


    /**
     * Do an HTTP pull and handle the data
     *
     * @return the result reported by the fetch callback
     */
    private boolean tryFetch(String url, String encodedIds) {
        Logger.logInfo(TAG, strings[25]);

        String pendingData = null;

        StoredConfigInfo configInfo = experiments.getStoredConfigInfo();
        // Pending data is sent only when the stored config's id equals
        // ExceptionUtils.currentKey(); with no stored info or no id, null is sent.
        if (configInfo != null && configInfo.getId() != null && ExceptionUtils.currentKey().equals(configInfo.getId())) {
            pendingData = configInfo.getPendingData();
        }

        // Starts false, and the method returns whatever the callback has stored by the time fetch
        // returns.
        final AtomicBoolean results = new AtomicBoolean(false);

        networkClient.fetch(url, pendingData, new FetchResultCallback(this, results, encodedIds));

        return results.get();
    }

    /**
     * Handles the response from the config server.
     */
    final void handleResponse(JSONObject responseJson, HttpURLConnection conn, String httpRequestBody) {
        Logger.logInfoAlways(TAG, strings[13]);

        DebugLogger.write("", responseJson);
        Logger.logDebugAlways(TAG, strings[12] + responseJson.toString());

        try {
            // The cache sees the raw response first; if it then reports enabled, parsing and
            // saving are skipped.
            if (configCache != null) {
                configCache.applyConfig(responseJson);
                if (configCache.getEnabled()) {
                    return;
                }
            }

            ServerConfig config = ServerConfig.parse(responseJson, context);
            // getHeaderField returns null when the header is absent, so the signature may be null.
            String signature = conn.getHeaderField(strings[14]);

            experiments.saveConfig(config, httpRequestBody, signature);
        } catch (JSONException e) {
            // Errors are logged, not rethrown, so saveConfig is skipped on a parse failure and the
            // caller returns normally.
            Logger.logErrorWithError(TAG, strings[15], e);
        } catch (ConfigException e) {
            Logger.logErrorWithError(TAG, strings[16], e);
        }
    }

    private void attachPredicate(SyncPredicate predicate) {
        if (predicate != null) {
            predicate.setListener(this);
        }
    }

    private boolean predicateAllows() {
        // A missing predicate counts as allowing, which selects the allowed interval and lets
        // attemptSync use the all-URLs list.
        return (predicate != null) ? predicate.allows() : true;
    }

    @Override
    public void onConditionsChanged() {
        computeDelay();
    }

    final void logLifecycleStart() {
        Logger.logInfoAlways(TAG, strings[18]);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        computeDelay();
    }

    final void onForeground() {
        Logger.logInfo(TAG, strings[0]);
        experiments.refresh();
    }

    final void onBackground() {
        Logger.logInfo(TAG, strings[26]);
    }

}
