/*
 * Public static facade of the library. setup builds every component once, under the class-wide
 * lock: context, storage, ExperimentManager, activity tracking, config syncing, the optional
 * dashboard link, the view tracker and finally ApptimizeCore in runtime. The other public methods
 * take the same lock, get the core through core(), and either forward to it or return a default
 * when the guard blocks them or setup has not run. Listeners given before setup wait in static
 * fields until setup hands them over, and BackgroundSaver saves metrics and attributes when the
 * app goes to the background.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: setup creates and starts the components, the other methods reach the core.
 */
public final class Apptimize {

    /**
     * Callback fired when an experiment runs; firstRun tells whether this is its first run.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    static final String SDK_VERSION = "1.0";
    static final long UPLOAD_DELAY_MILLIS = 10000;
    // the primary store's entry that keeps the user attributes and enrollment counts
    static final String ATTRIBUTES_KEY = "attributes";

    /**
     * Guards setup, the facade calls and BackgroundSaver, which all read and write the static
     * fields below.
     */
    static final Object lock = new Object();
    static final String logTag = Apptimize.class.getSimpleName();
    // the switch-off guard: while it is on, facade calls log and return their default
    static ConfigCache apiGuard;
    static ApptimizeCore runtime;
    static ApptimizeOptions options;
    static HashMap<String, Double> pendingAggregates = new HashMap<>();
    static HashMap<String, Integer> pendingCounts = new HashMap<>();
    static boolean runInBackground;
    // listeners given before setup, which setup hands to ExperimentManager
    static OnExperimentRunListener runListener;
    static final List<OnExperimentsProcessedListener> processedListeners = new ArrayList<>();
    // opaque flags read by ConfigCache, DeviceUtils and AnrWatchdog
    static boolean toggle;
    static boolean k;
    static boolean stopFlag;

    static ApptimizeContext sdk;
    static ExperimentStateManager metrics;
    static ServiceHolder store;
    static ScopedMap attributes;
    static ConfigSyncer syncer;
    // released once a config has been fetched (or a recent one was cached)
    static CountDownLatch configLatch;
    static ActivityTracker activityTracker;
    static AnrWatchdog anrWatchdog;
    static ProcessMessageBroker broker;
    static VisualChangeManager viewTracker;
    static ServerSync dashboard;

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    public static void setup(Context context, String appKey, Properties properties) {
        setup(context, appKey, null, properties);
    }

    /**
     * Overloads that are passed nulls get a default ApptimizeOptions and an empty Properties.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions apptimizeOptions, Properties properties) {
        synchronized (lock) {
            // runtime is set near the end of setup, so a completed setup makes later calls do
            // nothing. A setup that throws before that point leaves runtime null, and the next
            // call starts over.
            if (runtime != null) {
                Logger.logWarningAlways(logTag, "setup was already called");
                return;
            }
            ApptimizeOptions opts = apptimizeOptions != null ? apptimizeOptions : new ApptimizeOptions();
            Properties props = properties != null ? properties : new Properties();
            // Runs before anything is built, so an unknown key or a null value throws
            // SdkRuntimeException before any state exists. The values are trimmed in place in the
            // Properties the caller passed.
            ApptimizeCore.validateProperties(props);
            Logger.setMinLevel(opts.getLogLevel());
            options = opts;
            // Everything below holds the application context, never an activity.
            Context app = context.getApplicationContext();
            ApptimizeContext ctx = new ApptimizeContext(app, opts);
            sdk = ctx;
            PreferenceStore.init(ctx);
            DebugLogger.init(ctx, app);
            // Built early because flushPending below and every facade call go through it.
            apiGuard = new ConfigCache(app, ctx, true, false);
            ServiceHolder primary = new LazyDatabaseHolder(app, DatabaseType.PRIMARY, Threads.threadPool);
            ServiceHolder secondary = new LazyDatabaseHolder(app, DatabaseType.SECONDARY, Threads.threadPool);
            // PreferenceStore.init above has to run before this, because initStorage uses
            // PreferenceStore.getInstance.
            ApptimizeCore.initStorage(primary, secondary, app, ctx);
            String userId = DeviceUtils.loadStoredValue(app);
            String anonymousId = DeviceUtils.loadOrFetchStoredValue(app, ctx);

            metrics = new ExperimentStateManager(primary, ctx);
            store = primary;
            attributes = loadAttributes(primary);
            // This is null unless the properties carry an app token. A null gives the 10000 ms
            // default, and a value below 3000 comes back as 3000: for example, "1000" gives 3000
            // and "5000" gives 5000.
            Long uploadDelay = ApptimizeCore.getFlushIntervalMs(props);
            Dispatcher dispatcher = new Dispatcher(appKey, uploadDelay != null ? uploadDelay : UPLOAD_DELAY_MILLIS);
            HistoryTracker history = new HistoryTracker();
            Map<String, String> versions = versions(app);
            // The listener and the processed-listener list gathered before setup go to the manager
            // here.
            ExperimentManager manager = new ExperimentManager(new StateStore(primary, ctx, false), new EventTracker(ctx, primary),
                    new StoreRegistry(history), metrics, attributes, new FlagStore(), new PendingStore(new VersionInfo(versions)),
                    history, runListener, processedListeners, new DeviceAttributes(versions), SDK_VERSION, anonymousId, userId, new HashMap<String, Object>(),
                    new HashMap<String, Object>(), primary, secondary, new VariableReporter(), dispatcher, app, ctx, new Tracker(),
                    false, false);
            // Cleared after the hand-off; from now on core() is non-null, and listener calls go
            // straight to the core.
            runListener = null;
            processedListeners.clear();

            // A context that is not an Application gets no lifecycle relay, so no activity events
            // reach the trackers.
            LifecycleListener lifecycle = app instanceof Application ? new ActivityLifecycleRelay((Application) app) : null;
            activityTracker = new ActivityTracker(lifecycle, ctx, apiGuard);
            anrWatchdog = new AnrWatchdog(ctx, activityTracker);
            activityTracker.addObserver(new BackgroundSaver());
            broker = new ProcessMessageBroker(ctx.getProcess(), app, ctx.getErrorReporter());
            ctx.getProcess().connect();
            apiGuard.flushPending(ctx);
            // the config servers are named by ApptimizeOptions.setServerUrls (the Properties' "" key serves ApptimizeCore's numbers too)
            ServerStateHolder serverState = new ServerStateHolder(ServerState.fromOptions(opts));
            // One count, which the syncer releases once a config is available.
            configLatch = new CountDownLatch(1);
            ForegroundPredicate foreground = new ForegroundPredicate(activityTracker);
            syncer = ConfigSyncer.create(new NetworkClient(opts.getRegistrationUrl()), new ConfigStore(ctx, manager, serverState),
                    props, configLatch, apiGuard, foreground, serverState, ctx, false);
            activityTracker.addObserver(foreground);
            // the dashboard link, when ApptimizeOptions names a dashboard
            dashboard = null;
            // Stays null when there is no dashboard URL, or when the URL is malformed, because new
            // URL throws before the connection is built.
            ServerConnection link = null;
            if (opts.getDashboardUrl() != null) {
                try {
                    link = new ServerConnection(new URL(opts.getDashboardUrl()));
                    dashboard = new ServerSync(appKey, opts.getDashboardUrl(), String.valueOf(ctx.getMetadata().getSessionId()),
                            link, manager, syncer, ctx, true);
                } catch (MalformedURLException e) {
                    Logger.logErrorWithError(logTag, "bad dashboard URL " + opts.getDashboardUrl(), e);
                }
            }
            // Receives the dashboard, which may be null, and an AppEnvironment built on the
            // application context.
            viewTracker = new VisualChangeManager(app.getClassLoader(), lifecycle, dashboard, ctx, manager, new EventBus(), new AppEnvironment(app, new ContextHelper(app)), opts.isExplicitEnablingRequired());
            runtime = new ApptimizeCore(manager, new AttributeChangeNotifier(viewTracker), ctx, app, appKey, primary, secondary, opts, props);
            // The dashboard is registered and connected only after every other component exists.
            if (dashboard != null) {
                dashboard.register(link);
                dashboard.connect();
            }
            // This tests the caller's original context, not the application context, because only
            // an Activity can be replayed.
            if (lifecycle != null && context instanceof Activity) {
                // set up from a running activity: it started before the library listened
                lifecycle.onActivity((Activity) context);
            }
        }
    }

    /**
     * A missing entry gives an empty map. Malformed JSON is logged and also gives an empty map,
     * and the session's transaction is ended on every path.
     */
    private static ScopedMap loadAttributes(ServiceHolder primary) {
        SessionDataSource session = primary.getService().open();
        try {
            String stored = session.lookup(ATTRIBUTES_KEY);
            return stored == null ? new ScopedMap() : ScopedMap.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            Logger.logWarningWithError(logTag, ATTRIBUTES_KEY, e);
            return new ScopedMap();
        } finally {
            session.endTransaction();
        }
    }

    /**
     * Called with the lock held, from BackgroundSaver. close runs even when put or commit throws.
     */
    private static void saveAttributes() {
        SettingsEditor edits = store.getService().edit();
        try {
            edits.put(ATTRIBUTES_KEY, attributes.toJson().toString());
            edits.commit();
        } finally {
            edits.close();
        }
    }

    // version-valued facts offered to version rules
    private static Map<String, String> versions(Context app) {
        Map<String, String> versions = new HashMap<>();
        versions.put("os", Build.VERSION.RELEASE);
        versions.put("app", DeviceUtils.getAppVersion(app));
        return versions;
    }

    // the attributes the library provides about the device and app
    static final class DeviceAttributes implements AttributeProvider {
        /**
         * Filled once at construction; the version entries are added last, so the "os" and "app"
         * keys come from the versions map.
         */
        private final Map<String, Object> attributes = new HashMap<>();

        DeviceAttributes(Map<String, String> versions) {
            attributes.put("model", Build.MODEL);
            attributes.put("manufacturer", Build.MANUFACTURER);
            attributes.put("sdkInt", Build.VERSION.SDK_INT);
            attributes.putAll(versions);
        }

        @Override
        public Map<String, Object> getAttributes() {
            // A copy, so a caller's edits never change the provider's map.
            return new HashMap<>(attributes);
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public boolean containsAttribute(String name) {
            return attributes.containsKey(name);
        }
    }

    // when the app goes to the background the metrics and attributes are saved and the config sync pauses
    static final class BackgroundSaver implements ActivityObserver {
        @Override
        public void onForeground(Activity activity) {
            synchronized (lock) {
                if (syncer != null) {
                    syncer.onForeground();
                }
            }
        }

        @Override
        public void onBackground() {
            // Takes the lock because setup assigns these statics. Metrics stop first, then the
            // attributes are saved, then the syncer pauses; a null field is skipped.
            synchronized (lock) {
                if (metrics != null) {
                    metrics.stop();
                }
                if (attributes != null) {
                    saveAttributes();
                }
                if (syncer != null) {
                    syncer.onBackground();
                }
            }
        }

        @Override
        public void onResume(Activity activity) {
            // A resume gets the same handling as a foreground move, so the syncer can hear
            // onForeground twice in one return.
            onForeground(activity);
        }
    }

    // the switch-off was turned on for this device: stop the running components and the dashboard link
    static void onConfigReady() {
        // Before setup both fields are null and nothing happens.
        synchronized (lock) {
            if (runtime != null) {
                runtime.getExperimentManager().shutdown();
            }
            if (dashboard != null) {
                dashboard.shutdownSync();
            }
        }
    }

    /**
     * Switches the process config off, sets the guard's enabled state, which blocked consults, and
     * stops the manager and the dashboard link through onConfigReady. Each step is skipped if
     * setup has not built its object.
     */
    public static void disable() {
        synchronized (lock) {
            if (sdk != null) {
                sdk.getProcess().disable();
            }
            if (apiGuard != null) {
                apiGuard.setEnabled(true);
            }
            onConfigReady();
        }
    }

    static boolean blocked(String call) {
        // Before setup, apiGuard is null and nothing is blocked.
        return apiGuard != null && apiGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, logTag, call);
    }

    /**
     * Returns null in two cases: when the guard blocks the call, which the guard logs at verbose
     * level, and when setup has not run, which logs a warning. Callers treat null as "do nothing"
     * or "return the default".
     */
    private static ApptimizeCore core(String call) {
        if (blocked(call)) {
            return null;
        }
        if (runtime == null) {
            Logger.logWarningAlways(logTag, call + " called before setup");
        }
        return runtime;
    }

    public static void runTest(String testName, ApptimizeTest test) {
        // A RuntimeException from the test body is returned by the core rather than thrown, so it
        // can be rethrown here after the lock is released.
        RuntimeException thrown;
        synchronized (lock) {
            ApptimizeCore core = core("runTest");
            if (core == null) {
                // Without a core the baseline runs with the lock held.
                test.baseline();
                return;
            }
            thrown = core.runTest(testName, test);
        }
        if (thrown != null) {
            throw thrown;
        }
    }

    public static <T> T getValue(ApptimizeVar<T> var) {
        // Takes no lock and does not check the core; before setup, options is still null when it
        // is passed.
        return var.value(options);
    }

    public static boolean isFeatureFlagOn(String name) {
        return new BooleanVariableFetcher(name, options).get();
    }

    public static void track(String eventName) {
        // Runs synchronously on the caller's thread.
        new EventTrackTask(eventName).run();
    }

    public static void track(String eventName, double value) {
        synchronized (lock) {
            ApptimizeCore core = core("track");
            // A null name is reported only when a core exists; when the call is blocked or comes
            // before setup, it is dropped silently.
            if (core != null && eventName == null) {
                Logger.logWarningAlways(logTag, "track called with a null name");
            } else if (core != null) {
                core.track(eventName, value);
            }
        }
    }

    public static void setMetricValue(String metricName, double value) {
        synchronized (lock) {
            ApptimizeCore core = core("setMetricValue");
            if (core != null && metricName == null) {
                Logger.logWarningAlways(logTag, "setMetricValue called with a null name");
            } else if (core != null) {
                core.setMetricValue(metricName, value);
            }
        }
    }

    public static void track(String eventName, EventType type, Map<String, Object> data) {
        synchronized (lock) {
            ApptimizeCore core = core("track");
            if (core != null) {
                core.track(eventName, type, data);
            }
        }
    }

    public static void setUserAttribute(String key, Object value) {
        synchronized (lock) {
            ApptimizeCore core = core("setUserAttribute");
            if (core != null) {
                core.setUserAttribute(key, value);
            }
        }
    }

    public static void setAttribute(AttributeGroup group, String key, Object value) {
        synchronized (lock) {
            ApptimizeCore core = core("setAttribute");
            if (core != null) {
                core.setAttribute(group, key, value);
            }
        }
    }

    public static void setAttributes(AttributeGroup group, Map<String, Object> attributes) {
        synchronized (lock) {
            ApptimizeCore core = core("setAttributes");
            if (core != null) {
                core.setAttributes(group, attributes);
            }
        }
    }

    public static void clearAttributes(AttributeGroup group) {
        synchronized (lock) {
            ApptimizeCore core = core("clearAttributes");
            if (core != null) {
                core.clearAttributes(group);
            }
        }
    }

    public static Map<String, Object> getAttributes(AttributeGroup group) {
        synchronized (lock) {
            ApptimizeCore core = core("getAttributes");
            // Null both when blocked and before setup, so callers cannot tell these apart from the
            // result.
            return core == null ? null : core.getAttributes(group);
        }
    }

    public static void setCustomerUserId(String userId) {
        synchronized (lock) {
            ApptimizeCore core = core("setCustomerUserId");
            if (core != null) {
                core.setCustomerUserId(userId);
            }
        }
    }

    public static String getCustomerUserId() {
        return new ConfigStringProvider().get();
    }

    public static String getAnonymousUserId() {
        synchronized (lock) {
            ApptimizeCore core = core("getAnonymousUserId");
            return core == null ? null : core.getAnonymousUserId();
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        synchronized (lock) {
            ApptimizeCore core = core("getTestInfo");
            return core == null ? null : core.getTestInfo();
        }
    }

    public static Map<Long, Map<String, Object>> getVariantInfo() {
        synchronized (lock) {
            ApptimizeCore core = core("getVariantInfo");
            return core == null ? null : core.getVariantInfo();
        }
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        synchronized (lock) {
            ApptimizeCore core = core("setOnExperimentRunListener");
            if (core != null) {
                core.setOnExperimentRunListener(listener);
            } else {
                // Before setup, a new listener replaces any earlier one, since only one is kept.
                runListener = listener;
            }
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            ApptimizeCore core = core("addOnExperimentsProcessedListener");
            if (core != null) {
                core.addOnExperimentsProcessedListener(listener);
            } else {
                // Before setup, listeners queue in order and all are handed to the manager at
                // setup.
                processedListeners.add(listener);
            }
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        synchronized (lock) {
            ApptimizeCore core = core("removeOnExperimentsProcessedListener");
            if (core != null) {
                core.removeOnExperimentsProcessedListener(listener);
            } else {
                processedListeners.remove(listener);
            }
        }
    }

    public static void forceVariant(long variantId) {
        // Runs synchronously on the caller's thread, as the mode task below does.
        new VariantTask(variantId).run();
    }

    public static void setRunInBackground(boolean runInBackground) {
        new ModeUpdateTask(runInBackground).run();
    }
}
