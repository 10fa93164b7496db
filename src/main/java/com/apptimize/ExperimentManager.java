/*
 * Runs experiment assignment and tracking for one app key and user. It keeps user, device and
 * enrollment attributes, forced variant ids and a per-config set of already-enrolled ids.
 * Refreshes hand a metrics snapshot, the forced ids and an EvaluationContext to a Loader for
 * fetching and evaluation. Events, values and enrollments go to an EventTracker and an
 * ExperimentStateManager and are sent through a Dispatcher. Most state-changing methods first
 * check the volatile shutdown flag and then work under the instance lock. Listener callbacks run
 * either on a background thread, on the callback TaskQueue, or directly on the caller's thread
 * without the lock, depending on the method.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {
    /**
     * Interned strings built once in the static initializer; fixed indices into it supply log
     * messages, property keys, separators and reflective names below, so every index used must
     * stay below the array length of 64.
     */
    private static final String[] STRINGS;
    /**
     * Simple class name, used as the log tag for every log call in this class.
     */
    static final String TAG;
    /**
     * Package-visible so helper tasks can reach it; the constructor registers this manager with it
     * before the first refresh is started.
     */
    final Dispatcher dispatcher;
    private final SessionConfig sessionConfig;
    private final StateStore userProfileStore;
    final EventTracker eventTracker;
    private final Loader experimentController;
    private final StoreRegistry storeRegistry;
    /**
     * Holds the metric snapshot that each fetch and upload is compared against, and the last
     * uploaded version checked in handleSameExperiments.
     */
    private final ExperimentStateManager metricsRecorder;
    private final ScopedMap attributeStore;
    private final FlagStore flagStore;
    private final PendingStore pendingStore;
    private final HistoryTracker historyTracker;
    final boolean invokeReflectively;
    /**
     * Must be true, together with both reflected methods being found, for reportExperimentState to
     * do anything.
     */
    private final boolean useReflection;
    private final String appKey;
    private final AttributeProvider attributeProvider;
    private final Context appContext;
    /**
     * Callback queue bound to Threads.CALLBACKS; VariantApplier and LogEventTask are posted here
     * so run-listener calls and asynchronous logging leave the caller's thread.
     */
    private final TaskQueue executor;
    /**
     * Supplies the session config and the process; adjustPendingCount uses the process to decide
     * between forwarding and counting locally.
     */
    private ApptimizeContext configuration;
    private Apptimize.OnExperimentRunListener runListener;
    private String userId;
    /**
     * Built in the constructor; stays null if the reflective method lookup fails, and then
     * adjustPendingCount counts locally even outside the primary process.
     */
    private MethodDispatcher scheduler;
    /**
     * Running sum of the deltas received by adjustPendingCount; each time it reaches zero a Loader
     * retry is scheduled.
     */
    private int pendingCount;
    /**
     * Volatile so that the unsynchronized shutdown checks at the start of many methods see a
     * shutdown made on another thread.
     */
    volatile boolean shutdown;
    /**
     * Copy-on-write lists let notifyEvent and notifyEnrolled iterate without the lock while other
     * threads add or remove listeners.
     */
    List<ItemListener> itemListeners;
    List<Apptimize.OnExperimentsProcessedListener> processedListeners;
    private List<TrackingListener> eventListeners;
    /**
     * Ids that have gone through enroll or enrollByName since the last handleNewExperiments; a
     * repeat id skips re-recording the enrollment.
     */
    private final Set<Long> enrolledIds;
    /**
     * Forced variant ids: restored from the stored profile at construction, sent with every fetch,
     * and written back by updateActiveIds.
     */
    private final Set<Long> activeIds;
    /**
     * Both reflected methods stay null unless loadReflectionMethods finds the class and both
     * signatures.
     */
    private Method sendMapMethod;
    private Method sendArrayMethod;
    /**
     * Device information source; its map feeds every EvaluationContext and is returned by
     * getDeviceInfo.
     */
    private Tracker deviceInfo;

    static {
        // Each string is stored XOR-ed with a five-byte repeating key.
        String[] strings = new String[64];
        for (int index = 0; index < strings.length; index++) {
            char[] chars = "".toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int xorValue;
                switch (position % 5) {
                    case 0:
                        xorValue = 12;
                        break;
                    case 1:
                        xorValue = 13;
                        break;
                    case 2:
                        xorValue = 47;
                        break;
                    case 3:
                        xorValue = 99;
                        break;
                    default:
                        xorValue = 103;
                        break;
                }
                chars[position] = (char) (chars[position] ^ xorValue);
            }
            strings[index] = new String(chars).intern();
        }
        // The table is published only after all 64 entries are built, and before TAG, so the
        // constructor and every method can index it freely.
        STRINGS = strings;
        TAG = ExperimentManager.class.getSimpleName();
    }

    /**
     * Setup order matters: listener lists and plain fields first, then the reflective lookups, the
     * cross-process scheduler and the pending-store listener, then the Loader with its three
     * providers, then registration with the dispatcher, and only at the end the restored forced
     * ids and the first refresh.
     */
    public ExperimentManager(StateStore userProfileStore, EventTracker eventTracker, StoreRegistry storeRegistry, ExperimentStateManager metricsRecorder, ScopedMap attributeStore, FlagStore flagStore, PendingStore pendingStore, HistoryTracker historyTracker, Apptimize.OnExperimentRunListener runListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners, AttributeProvider attributeProvider, String sdkVersion, String appKey, String userId, Map<String, Object> attributes, Map<String, Object> initialAttributes, ServiceHolder primaryService, ServiceHolder secondaryService, VariableReporter variableReporter, Dispatcher dispatcher, Context appContext, ApptimizeContext configuration, Tracker deviceInfo, boolean invokeReflectively, boolean useReflection) {
        this.pendingCount = 0;
        this.shutdown = false;
        this.itemListeners = new CopyOnWriteArrayList<>();
        this.processedListeners = new CopyOnWriteArrayList<>();
        this.eventListeners = new CopyOnWriteArrayList<>();
        this.enrolledIds = new HashSet<>();
        this.sendMapMethod = null;
        this.sendArrayMethod = null;
        this.sessionConfig = configuration.getSessionConfig();
        this.userProfileStore = userProfileStore;
        this.eventTracker = eventTracker;
        this.storeRegistry = storeRegistry;
        this.metricsRecorder = metricsRecorder;
        this.attributeStore = attributeStore;
        this.flagStore = flagStore;
        this.pendingStore = pendingStore;
        this.historyTracker = historyTracker;
        this.attributeProvider = attributeProvider;
        this.appKey = appKey;
        this.userId = userId;
        this.dispatcher = dispatcher;
        this.appContext = appContext;
        this.configuration = configuration;
        this.runListener = runListener;
        // A null listener list is allowed and simply leaves the copy-on-write list empty; given
        // listeners are copied into it rather than kept.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.invokeReflectively = invokeReflectively;
        this.deviceInfo = deviceInfo;
        this.useReflection = useReflection;
        this.executor = new TaskQueue(Threads.CALLBACKS);
        this.loadReflectionMethods();
        // A failed method lookup is logged as a warning and construction continues with a null
        // scheduler.
        try {
            this.scheduler = new DispatcherBuilder(this).addMethod(STRINGS[61], ExperimentManager.class.getDeclaredMethod("", Integer.class)).build(configuration.getProcess());
        } catch (NoSuchMethodException e) {
            Logger.logWarningAlwaysWithError(TAG, STRINGS[62], e);
        }
        pendingStore.addListener(new PendingStoreListener(this));
        // Providers are given to the Loader in this order: device info, the pending store's
        // provider, then the variable reporter.
        List providers = new ArrayList<>();
        providers.add(new DeviceInfoProvider(deviceInfo));
        providers.add(pendingStore.getProvider());
        providers.add(variableReporter);
        this.experimentController = new Loader(userProfileStore, primaryService, secondaryService, providers, this, deviceInfo, flagStore, appKey, userId, sdkVersion, configuration, pendingStore.getState());
        dispatcher.register(this);
        this.experimentController.addCallback(new ControllerListener(this));
        // Without a stored profile the forced-id set starts empty; otherwise the stored set is
        // used and logged.
        UserProfile profile = userProfileStore.getRecord();
        if (profile == null) {
            this.activeIds = new HashSet<>();
        } else {
            this.activeIds = profile.getActiveIds();
            Logger.logInfoAlways(TAG, STRINGS[63] + this.activeIds.toString());
        }
        // The first fetch is issued last, so every field the fetch callbacks may touch has been
        // set.
        this.refreshExperiments(attributes, initialAttributes);
    }

    /**
     * Public entry for a refresh; the result is handled by a RefreshCallback bound to this
     * manager.
     */
    synchronized void refreshExperiments(Map<String, Object> attributes, Map<String, Object> initialAttributes) {
        this.refreshExperimentsWith(attributes, initialAttributes, new RefreshCallback(this));
    }

    /**
     * Merges attributes, then asks the Loader to fetch and evaluate with a ConfigFetchCallback
     * that carries the force flag, the base snapshot and the given callback.
     */
    private synchronized void refreshExperimentsWith(Map<String, Object> attributes, Map<String, Object> initialAttributes, Runnable callback) {
        // Both merges always run because they are separate statements; force ends up true if
        // either group changed, e.g. USER unchanged but INITIAL changed still gives true.
        boolean force = this.attributeStore.mergeValues(AttributeGroup.USER, attributes);
        if (this.attributeStore.mergeValues(AttributeGroup.INITIAL, initialAttributes)) {
            force = true;
        }

        // Taken under the lock and passed both to the Loader and to the callback, so the result is
        // judged against the state as it was when the request was made.
        ExperimentStateSnapshot baseState = this.metricsRecorder.getSnapshot();
        this.experimentController.fetchConfig(baseState, this.activeIds, this.createSnapshot(), new ConfigFetchCallback(this, force, baseState, callback));
    }

    /**
     * Applies a result whose experiment set did not change: refreshes history from the current
     * config, can re-send enrollment records, and uploads at once only when there is something
     * new.
     */
    synchronized void handleSameExperiments(boolean recordEnrollments, ExperimentStateSnapshot baseState) {
        Logger.logWarning(TAG, STRINGS[26]);
        ConfigSnapshot config = this.getExperimentState();
        if (config != null) {
            this.historyTracker.update(config);
        }

        if (recordEnrollments) {
            // One EnrollmentRecord per key the Loader reports as enabled, not per id in the local
            // enrolledIds set.
            List records = new LinkedList<>();
            for (Long id : this.getEnrolledIds()) {
                records.add(this.buildRecord(id.longValue()));
            }
            this.eventTracker.updateEnrollments(this.getEnrolledIds(), records);
        }

        // Skips the upload when the base snapshot is no newer than the last recorded version and
        // no events wait; e.g. timestamp 5 against last version 5 with nothing pending returns,
        // while timestamp 6 calls uploadNow.
        if (baseState.getTimestamp() <= this.metricsRecorder.getLastVersion() && !this.eventTracker.hasPending()) {
            return;
        }

        this.dispatcher.uploadNow();
    }

    /**
     * Applies a result with a new experiment set: resets enrollments, history and metric variants,
     * merges provider attributes, schedules an upload and notifies both listener groups.
     */
    synchronized void handleNewExperiments(boolean reset, ExperimentStateSnapshot baseState) {
        // Emptying the local set lets each variant of the new config be recorded again on its next
        // enrollment.
        this.enrolledIds.clear();
        List records = new LinkedList<>();
        for (Long id : this.getEnrolledIds()) {
            records.add(this.buildRecord(id.longValue()));
        }

        // A reset passes -1 as the version; otherwise the active profile's update version is used,
        // so that profile must exist when reset is false.
        if (reset) {
            this.eventTracker.resetEnrollments(-1, this.getEnrolledIds(), records);
        }
        else {
            int version = this.getUserProfile().getUpdate().getVersion();
            this.eventTracker.resetEnrollments(version, this.getEnrolledIds(), records);
        }

        this.historyTracker.update(this.getExperimentState());
        this.metricsRecorder.apply(baseState.getVariantsById(), baseState.getVariants());
        Map providedAttributes;
        // A RuntimeException from the attribute provider is logged and replaced by an empty map,
        // so a failing provider does not stop the rest of the processing.
        try {
            providedAttributes = this.attributeProvider.getAttributes();
        }
        catch (RuntimeException e) {
            Logger.logWarningWithError(TAG, STRINGS[57], e);
            providedAttributes = new HashMap<>();
        }

        // Enrollments are re-sent only when the merged provider attributes actually changed.
        if (this.attributeStore.mergeValues(AttributeGroup.PROVIDED, providedAttributes)) {
            this.eventTracker.updateEnrollments(this.getEnrolledIds(), records);
        }

        // The upload is scheduled before the listeners are notified; both notifications are queued
        // as background tasks.
        this.dispatcher.scheduleUpload();
        this.notifyItemListeners();
        this.notifyProcessedListeners();
    }

    /**
     * Submitting to the background thread means item listeners never run while this lock is held.
     */
    final synchronized void notifyItemListeners() {
        Threads.BACKGROUND.submit(new ItemListenersTask(this));
    }

    final synchronized void notifyProcessedListeners() {
        Threads.BACKGROUND.submit(new ProcessedListenersTask(this));
    }

    /**
     * Forces a variant: the id is added, a refresh is issued with the new forced set, and only
     * then is the set persisted to the stored profile.
     */
    public synchronized void addActiveId(Long id) {
        if(!this.shutdown) {
            this.activeIds.add(id);
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.updateActiveIds();
        }
    }

    public synchronized void addEventListener(TrackingListener eventListener) {
        this.eventListeners.add(eventListener);
    }

    // view nodes whose roots the view tracker leaves without visual changes
    private final Set<NodeDescriptor> ignoredNodes = new HashSet<NodeDescriptor>();

    /**
     * Being a set, adding a node that is already present changes nothing.
     */
    public synchronized void ignoreNodes(List<NodeDescriptor> nodes) {
        this.ignoredNodes.addAll(nodes);
    }

    // the roots of these nodes are gone
    public synchronized void removeNodes(List<NodeDescriptor> nodes) {
        this.ignoredNodes.removeAll(nodes);
    }

    public synchronized boolean isIgnored(NodeDescriptor node) {
        return this.ignoredNodes.contains(node);
    }

    public synchronized void addItemListener(ItemListener itemListener) {
        this.itemListeners.add(itemListener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    /**
     * Only the shutdown check guards this; the records go to the event tracker without taking this
     * lock.
     */
    public void addRecords(List<EventRecord> records) {
        if(!this.shutdown) {
            this.eventTracker.addRecords(records);
        }
    }

    /**
     * Sets the metric to the value (trackSet), unlike recordValue which adds to it; the same
     * one-entry properties map goes to the tracker and to listeners, who are called while the lock
     * is held.
     */
    public void addValue(String metricName, double value) {
        if(!this.shutdown) {
            synchronized(this) {
                this.metricsRecorder.trackSet(metricName, value);
                Map properties = new HashMap();
                properties.put(STRINGS[32], value);
                this.eventTracker.trackEvent(metricName, EventType.CUSTOM, properties);
                this.notifyEvent(metricName, EventType.CUSTOM, properties);
                this.dispatcher.scheduleUpload();
            }
        }
    }

    /**
     * Outside the primary process with a scheduler, the delta is forwarded through the scheduler
     * and nothing is counted here; otherwise it is added to pendingCount. E.g. deltas +1, +1, -1,
     * -1 reach zero on the fourth call, which schedules a Loader retry.
     */
    void adjustPendingCount(Integer delta) {
        Logger.logDebugLocal(TAG, STRINGS[20] + delta);
        if(!this.configuration.getProcess().isPrimary() && this.scheduler != null) {
            this.scheduler.invoke(STRINGS[19], delta);
            return;
        }

        this.pendingCount += delta.intValue();
        Logger.logDebugLocal(TAG, STRINGS[18] + this.pendingCount);
        // A zero delta while the count is already zero also schedules a retry.
        if(this.pendingCount == 0) {
            synchronized(this) {
                this.experimentController.scheduleRetry();
            }
        }
    }

    /**
     * Removes all forced ids, re-fetches without them, then persists the empty set.
     */
    public synchronized void clearActiveIds() {
        if(!this.shutdown) {
            this.activeIds.clear();
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.updateActiveIds();
        }
    }

    public synchronized void clearAttribute(AttributeGroup group) {
        // Wraps the one group in a list so the shutdown check and the single change notification
        // come from clearAttributes.
        this.clearAttributes(Arrays.asList(new AttributeGroup[]{group}));
    }

    /**
     * Removes every listed group and then triggers one change notification, even if nothing was
     * removed or the list is empty.
     */
    public synchronized void clearAttributes(List<AttributeGroup> groups) {
        if(!this.shutdown) {
            for(AttributeGroup group: groups) {
                this.attributeStore.removeMatching(group);
            }

            this.notifyChange(STRINGS[33]);
        }
    }

    /**
     * Re-fetches after an attribute change only when the Loader holds an active profile whose
     * update is a ConfigUpdate; otherwise nothing is re-fetched here.
     */
    private synchronized void notifyChange(String reason) {
        UserProfile profile = this.experimentController.getActiveEvent();
        if(profile == null || !(profile.getUpdate() instanceof ConfigUpdate)) {
            return;
        }

        // The reason string travels with the AttributeChangeCallback; empty maps are merged, so
        // only the already-stored attributes drive this fetch.
        this.refreshExperimentsWith(Collections.emptyMap(), Collections.emptyMap(), new AttributeChangeCallback(this, reason));
    }

    /**
     * Returns the active value for the key if there is one, otherwise the inactive value (logged,
     * with TestCall values worded separately), otherwise null. Returns null after shutdown or when
     * no config exists.
     */
    public StoredValue getCachedValue(String key) {
        if(this.shutdown) {
            return null;
        }

        Long variantId = null;
        try {
            synchronized(this) {
                ConfigSnapshot config = this.getExperimentState();
                if(config == null) {
                    return null;
                }

                // The key's experiment id is read before either lookup, so listeners are told of
                // it even when only an inactive value or no value is found.
                variantId = (Long) config.getExperimentIds().get(key);
                StoredValue val = (StoredValue) config.getActiveValues().get(key);
                if(val != null) {
                    return val;
                }

                val = (StoredValue) config.getInactiveValues().get(key);
                if(val != null) {
                    if(val instanceof TestCall) {
                        Logger.logDebugAlways(TAG, STRINGS[24] + StringFormatter.format(key) + STRINGS[22]);
                    }
                    else {
                        Logger.logDebugAlways(TAG, STRINGS[21] + StringFormatter.format(key) + STRINGS[23]);
                    }
                }

                return val;
            }
        }
        finally {
            // Runs after the lock is released; e.g. a key mapped to id 42 with only an inactive
            // value returns that value and then calls onEnrolled(42) on every tracking listener.
            if(variantId != null) {
                this.notifyEnrolled(variantId.longValue());
            }
        }
    }

    /**
     * Null when no profile is stored.
     */
    public synchronized Long getStoredTimestamp() {
        UserProfile profile = this.userProfileStore.getRecord();
        return profile == null ? null : profile.getTimestamp();
    }

    public synchronized void logEntry(ConfigUpdate event) {
        if(!this.shutdown) {
            this.experimentController.applyUpdate(event);
        }
    }

    /**
     * Hands the update to the Loader together with the current metric snapshot, the forced ids and
     * a fresh EvaluationContext, so it is evaluated with up-to-date state.
     */
    synchronized void logEventWithFlag(ConfigUpdate update, String userId, String customUserId, boolean force) {
        if(!this.shutdown) {
            this.experimentController.enqueueOrApply(update, userId, customUserId, force, this.metricsRecorder.getSnapshot(), this.activeIds, this.createSnapshot());
        }
    }

    public void registerProvider(CallbackProvider provider) {
        // Wires the provider to a ProviderCallback bound to this manager.
        provider.setCallback(new ProviderCallback(this));
    }

    /**
     * Queues a LogEventTask on the callback queue instead of doing the work on the caller's
     * thread.
     */
    void logEventAsync(ConfigUpdate update, String userId, String customUserId, boolean force) {
        this.executor.post(new LogEventTask(this, update, userId, customUserId, force));
    }

    public synchronized void flushEvents() {
        if(!this.shutdown) {
            this.experimentController.restoreBase();
        }
    }

    /**
     * Collects the inputs for evaluating the config: attributes, device attributes, flags,
     * history, variant sets, device info and a version that is 0 when there is no active profile.
     */
    final synchronized EvaluationContext createSnapshot() {
        int version = 0;
        if(this.getUserProfile() != null) {
            version = this.getUserProfile().getUpdate().getVersion();
        }

        return new EvaluationContext(this.attributeProvider, this.getAttributes(), this.getDeviceAttributes(), this.getFeatureFlags(), this.getHistory(), this.getVariantSets(), this.deviceInfo.getInfo(), version);
    }

    /**
     * Called from getCachedValue and enroll after the lock has been released.
     */
    private void notifyEnrolled(long enrollmentId) {
        for(TrackingListener listener: this.eventListeners) {
            listener.onEnrolled(enrollmentId);
        }
    }

    /**
     * Depending on the caller this runs with the lock held (addValue, recordEvent, recordValue) or
     * without it (trackSimpleEvent, trackEventWithType).
     */
    private void notifyEvent(String eventName, EventType eventType, Map<String, Object> properties) {
        for(TrackingListener listener: this.eventListeners) {
            listener.onEvent(eventName, eventType, properties);
        }
    }

    /**
     * Looks up the variant in the active ConfigUpdate; reports reflective state only for a new
     * participation, and queues a run-listener call whenever a listener is set and the variant was
     * found.
     */
    private synchronized void handleEnrollment(Long variantId, boolean isEnrolled) {
        ConfigSnapshot config = this.getExperimentState();
        if(config == null) {
            return;
        }

        MetaData metaData = config.getProfile().getUpdate();
        if(metaData instanceof ConfigUpdate) {
            SessionEvent variant = ((ConfigUpdate)metaData).getVariant(variantId.longValue());
            if(isEnrolled) {
                this.reportExperimentState(variant);
            }

            if(this.runListener != null && variant != null) {
                this.executor.post(new VariantApplier(this, variant, isEnrolled));
            }

        }
    }

    /**
     * Reads the listener under the lock but calls it outside, so listener code can call back into
     * this manager without holding its lock.
     */
    void notifyRunListener(SessionEvent variant, boolean isEnrolled) {
        Apptimize.OnExperimentRunListener runListener;
        synchronized(this) {
            runListener = this.runListener;
        }

        if(runListener != null) {
            runListener.onExperimentRun(variant.getName(), variant.getType(), isEnrolled);
        }
    }

    public synchronized void setAttribute(String attributeKey, Object attributeValue) {
        this.setAttributeOfType(AttributeGroup.USER, attributeKey, attributeValue);
    }

    /**
     * The user map is wrapped as unmodifiable; the device and per-type getters below return the
     * store's map as it comes.
     */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(this.attributeStore.getUnqualified(AttributeGroup.USER));
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return this.attributeStore.getUnqualified(AttributeGroup.DEVICE);
    }

    public synchronized Map<String, Object> getAttributesOfType(AttributeGroup type) {
        return this.attributeStore.getUnqualified(type);
    }

    /**
     * Looks up a class by name with two declared methods taking (String, Map) and (String,
     * String[]). A missing class is logged as info and missing methods as an error; in both cases
     * reportExperimentState stays disabled.
     */
    private synchronized void loadReflectionMethods() {
        try {
            Class clazz = Class.forName(STRINGS[6]);
            this.sendMapMethod = clazz.getDeclaredMethod(STRINGS[5], String.class, Map.class);
            this.sendArrayMethod = clazz.getDeclaredMethod(STRINGS[7], String.class, String[].class);
            Logger.logInfoAlways(TAG, STRINGS[3]);
        }
        catch(ClassNotFoundException unused_ex) {
            Logger.logInfoAlways(TAG, STRINGS[4]);
        }
        catch(NoSuchMethodException unused_ex) {
            Logger.logErrorAlways(TAG, STRINGS[2]);
        }
    }

    /**
     * Calls the two reflected methods with a null receiver: first with a map describing this
     * variant, then with one combined test-and-variant name for every test the user has
     * participated in. Access and invocation failures are only logged.
     */
    public synchronized void reportExperimentState(SessionEvent variant) {
        if(this.sendMapMethod == null || this.sendArrayMethod == null || !this.useReflection) {
            return;
        }

        try {
            String target = STRINGS[15];
            String experimentName = variant.getName();
            String variantName = variant.getType();
            Map elementNamesMap = new HashMap();
            elementNamesMap.put(STRINGS[13], variant.getName());
            elementNamesMap.put(STRINGS[12], variant.getType());
            elementNamesMap.put(STRINGS[17], experimentName + "" + variantName);
            this.sendMapMethod.invoke(null, target, elementNamesMap);
            // Built under the same lock, from the Loader's enabled keys and the current history.
            Map<String, ApptimizeTestInfo> testInfo = this.getTestInfo();
            List<String> variantNames = new ArrayList<>();
            for(String testName: testInfo.keySet()) {
                ApptimizeTestInfo info = testInfo.get(testName);
                if(info.userHasParticipated()) {
                    variantNames.add(info.getTestName() + "" + info.getEnrolledVariantName());
                }
            }

            this.sendArrayMethod.invoke(null, target, variantNames.toArray(new String[variantNames.size()]));
        }
        catch(IllegalAccessException unused_ex) {
            Logger.logErrorAlways(TAG, STRINGS[16]);
        }
        catch(InvocationTargetException unused_ex) {
            Logger.logErrorAlways(TAG, STRINGS[14]);
        }
    }

    /**
     * Adds 1.0 to the named metric and tracks the event with empty properties; listeners are
     * called while the lock is held.
     */
    public void recordEvent(String eventName) {
        if(!this.shutdown) {
            synchronized(this) {
                this.metricsRecorder.trackAdd(eventName, 1.0);
                Map properties = new HashMap();
                this.eventTracker.trackEvent(eventName, EventType.CUSTOM, properties);
                this.notifyEvent(eventName, EventType.CUSTOM, properties);
                this.dispatcher.scheduleUpload();
            }
        }
    }

    /**
     * Stores the variant's index under two ENROLLMENT_COUNTS keys, one built from the variant id
     * and count and one from the session id and count. Variants with index -1 are skipped, and the
     * keys are written again if either is missing.
     */
    private void recordEnrollment(long variantId) {
        SessionEvent variant = this.findExperiment(variantId);
        if(variant.getIndex() != -1) {
            String key = variantId + "" + variant.getCount();
            String sid = variant.getSessionId() + "" + variant.getCount();
            if(this.attributeStore.getValue(AttributeGroup.ENROLLMENT_COUNTS, key) == null || this.attributeStore.getValue(AttributeGroup.ENROLLMENT_COUNTS, sid) == null) {
                Logger.logVerboseAlways(TAG, STRINGS[9] + key + STRINGS[11] + sid + STRINGS[8] + String.valueOf(variant.getIndex()));
                // Writes go through setAttributes, which does not trigger a re-fetch for
                // ENROLLMENT_COUNTS.
                this.setAttributeOfType(AttributeGroup.ENROLLMENT_COUNTS, key, variant.getIndex());
                this.setAttributeOfType(AttributeGroup.ENROLLMENT_COUNTS, sid, variant.getIndex());
                return;
            }

            Logger.logVerboseAlways(TAG, STRINGS[10]);
        }
    }

    /**
     * Adds the given value to the metric and also passes it to the tracker and listeners as the
     * one property.
     */
    public void recordValue(String eventName, double value) {
        if(!this.shutdown) {
            synchronized(this) {
                this.metricsRecorder.trackAdd(eventName, value);
                Map properties = new HashMap();
                properties.put(STRINGS[25], value);
                this.eventTracker.trackEvent(eventName, EventType.CUSTOM, properties);
                this.notifyEvent(eventName, EventType.CUSTOM, properties);
                this.dispatcher.scheduleUpload();
            }
        }
    }

    /**
     * Drops a forced id, re-fetches, then persists the smaller set.
     */
    public synchronized void removeActiveId(Long id) {
        if(!this.shutdown) {
            this.activeIds.remove(id);
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.updateActiveIds();
        }
    }

    public void removeRecords(List<EventRecord> records) {
        if(!this.shutdown) {
            this.eventTracker.removeRecords(records);
        }
    }

    public synchronized void setAttributeOfType(AttributeGroup type, String attributeKey, Object attributeValue) {
        // The single pair is wrapped in a SingleAttributeMap so it follows the same
        // merge-and-notify path as a full map.
        this.setAttributes(type, new SingleAttributeMap(this, attributeKey, attributeValue));
    }

    /**
     * A merge that changes any group except ENROLLMENT_COUNTS triggers a re-fetch through
     * notifyChange.
     */
    public synchronized void setAttributes(AttributeGroup type, Map<String, Object> data) {
        if(!this.shutdown) {
            boolean changed = this.attributeStore.mergeValues(type, data);
            if(changed && type != AttributeGroup.ENROLLMENT_COUNTS) {
                this.notifyChange(STRINGS[54]);
            }
        }
    }

    /**
     * Writes the forced-id set into a new profile record; without a stored profile it logs an
     * error and writes nothing.
     */
    public synchronized void updateActiveIds() {
        if(!this.shutdown) {
            UserProfile profile = this.userProfileStore.getRecord();
            if(profile == null) {
                Logger.logError(TAG, STRINGS[59]);
                return;
            }

            this.userProfileStore.setRecord(profile.withActiveIds(this.activeIds));
        }
    }

    /**
     * Same pattern as updateActiveIds, but stores the current session from the session config.
     */
    public synchronized void updateSessionState() {
        if(!this.shutdown) {
            UserProfile profile = this.userProfileStore.getRecord();
            if(profile == null) {
                Logger.logError(TAG, STRINGS[58]);
                return;
            }

            this.userProfileStore.setRecord(profile.withSession(this.sessionConfig.getSession()));
        }
    }

    /**
     * The flag is set first so that the unsynchronized checks stop new work; then the tracker,
     * recorder and dispatcher are shut down in that order.
     */
    public synchronized void shutdown() {
        this.shutdown = true;
        this.eventTracker.shutdown();
        this.metricsRecorder.shutdown();
        this.dispatcher.shutdown();
    }

    /**
     * Gathers the upload inputs under the lock and does the network upload after releasing it. It
     * stops early when there is no active profile or no endpoints.
     */
    public void sendPendingData() {
        if(!this.shutdown) {
            UserProfile profile;
            ExperimentStateSnapshot baseState;
            Map attributes;
            Map userAttributes;
            long version;
            List items;
            List endpoints;
            synchronized(this) {
                profile = this.experimentController.getActiveEvent();
                if(profile == null) {
                    Logger.logInfo(TAG, STRINGS[55]);
                    return;
                }

                baseState = this.metricsRecorder.getSnapshot();
                attributes = this.attributeStore.asMap();
                userAttributes = this.attributeStore.getUnqualified(AttributeGroup.USER);
                version = this.metricsRecorder.getLastVersion();
                items = this.eventTracker.getPendingEvents();
                endpoints = profile.getUpdate().getEndpoints();
                if(endpoints == null || endpoints.size() == 0) {
                    Logger.logInfo(TAG, STRINGS[56]);
                    return;
                }
            }

            HttpURLConnection connection = this.dispatcher.upload(endpoints, profile, baseState, attributes, userAttributes, version, items, this.getExperimentState());
            // Only a non-null connection advances the metric baseline and marks the events as
            // sent; otherwise both stay pending for a later upload.
            if(connection != null) {
                this.metricsRecorder.update(baseState);
                this.eventTracker.markSent(items, connection);
            }
        }
    }

    public synchronized AttributeProvider getAttributeProvider() {
        return this.attributeProvider;
    }

    public synchronized Map<String, Object> getAttributesFor(EntryFilter scope) {
        return this.attributeStore.filter(scope);
    }

    public static Map<String, Object> getAttributesStatic(ScopedMap store, AttributeGroup group) {
        return store.getUnqualified(group);
    }

    /**
     * These are the Loader's enabled keys, not the local enrolledIds set.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return this.experimentController.getEnabledKeys();
    }

    /**
     * Builds one ApptimizeTestInfo per enabled key, keyed by variant name. Keys with no matching
     * variant are logged and skipped; the participation date comes from history milliseconds, the
     * start date from the variant's duration value, and the enrollment count defaults to 0.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        Map<String, ApptimizeTestInfo> res = new HashMap<>();
        UserProfile profile = this.experimentController.getActiveEvent();
        if(profile == null) {
            return Collections.unmodifiableMap(res);
        }

        MetaData metaData = profile.getUpdate();
        if(!(metaData instanceof ConfigUpdate)) {
            return Collections.unmodifiableMap(res);
        }

        ConfigUpdate experiments = (ConfigUpdate) metaData;
        Map participationTimes = this.historyTracker.getParticipationTimes();
        for(Long id: this.getEnrolledIds()) {
            SessionEvent variant = experiments.getVariant(id.longValue());
            if(variant == null) {
                Logger.logErrorAlways(TAG, STRINGS[1] + id + STRINGS[0]);
                continue;
            }

            Date participationDate = null;
            if(participationTimes.containsKey(id)) {
                participationDate = new Date(((Long) participationTimes.get(id)).longValue());
            }

            Date startDate = null;
            if(variant.getDuration() != null) {
                startDate = new Date(variant.getDuration().longValue());
            }

            String key = "" + id + "" + variant.getCount();
            Integer count = (Integer) this.attributeStore.getValue(AttributeGroup.ENROLLMENT_COUNTS, key);
            if(count == null) {
                count = 0;
            }

            ApptimizeTestInfo info = new ApptimizeTestInfo(variant.getName(), variant.getSessionId(), variant.getType(), id, startDate, participationDate,
                    this.historyTracker.getParticipation(id.longValue()), variant.getCount(), variant.getIndex(), count);
            // Two enabled variants with the same name leave only the later one in the result.
            res.put(variant.getName(), info);
        }

        return Collections.unmodifiableMap(res);
    }

    /**
     * One read-only detail map per variant in the active config, keyed by the variant's timestamp
     * millis; variants sharing a timestamp overwrite each other.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentDetails() {
        Map res = new HashMap();
        UserProfile profile = this.experimentController.getActiveEvent();
        if(profile == null) {
            return Collections.unmodifiableMap(res);
        }

        MetaData metaData = profile.getUpdate();
        if(!(metaData instanceof ConfigUpdate)) {
            return Collections.unmodifiableMap(res);
        }

        for(SessionEvent variant: ((ConfigUpdate)metaData).getVariants()) {
            Map details = new HashMap();
            details.put(STRINGS[50], variant.getTimestampMillis());
            details.put(STRINGS[53], variant.getType());
            details.put(STRINGS[52], variant.getSessionId());
            details.put(STRINGS[51], variant.getName());
            res.put(variant.getTimestampMillis(), Collections.unmodifiableMap(details));
        }

        return Collections.unmodifiableMap(res);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.flagStore.getFlags());
    }

    /**
     * Empty list after shutdown or when there is no config.
     */
    public synchronized List<BuildInfo> getExperiments() {
        if(this.shutdown) {
            return new ArrayList<>();
        }

        ConfigSnapshot config = this.experimentController.getConfig();
        return config == null ? new ArrayList<>() : config.getSummaries();
    }

    public synchronized List<Map<String, Object>> getHistory() {
        return Collections.unmodifiableList(this.storeRegistry.getHistory());
    }

    /**
     * The variant must resolve in the active config, since its fields are read directly.
     */
    EnrollmentRecord buildRecord(long variantId) {
        SessionEvent variant = this.findExperiment(variantId);
        return new EnrollmentRecord(variant.getTimestampMillis(), variant.getCount(), variant.getIndex());
    }

    /**
     * A repeat id only re-reports the run with isEnrolled false, and only while it is still
     * enabled, then returns without telling tracking listeners. A new id clears its metric state,
     * records enrollment, participation and counts if enabled, and schedules an upload. E.g.
     * enroll(7) twice runs the full path and onEnrolled(7) once.
     */
    public void enroll(long participantId) {
        if(this.shutdown) {
            DebugLogger.logEvent(STRINGS[31] + participantId);
            return;
        }

        DebugLogger.logEvent(STRINGS[28] + participantId);
        synchronized(this) {
            if(!this.enrolledIds.add(participantId)) {
                DebugLogger.logField(STRINGS[27], participantId);
                if(this.getEnrolledIds().contains(participantId)) {
                    DebugLogger.logField(STRINGS[29], participantId);
                    this.handleEnrollment(participantId, false);
                }

                return;
            }
        }

        // The lock is released between the dedupe block and this one; the finally still notifies
        // tracking listeners if recording throws.
        try {
            synchronized(this) {
                this.metricsRecorder.remove(participantId);
                if(this.getEnrolledIds().contains(participantId)) {
                    DebugLogger.logField(STRINGS[30], participantId);
                    this.eventTracker.recordEnrollment(this.buildRecord(participantId));
                    boolean newParticipation = this.historyTracker.recordParticipation(participantId, this.findExperiment(participantId).getIndex());
                    this.handleEnrollment(participantId, newParticipation);
                    this.recordEnrollment(participantId);
                }

                this.dispatcher.scheduleUpload();
            }
        }
        finally {
            this.notifyEnrolled(participantId);
        }
    }

    /**
     * Enrolls by config key only when the key has an experiment id and an active value.
     * Participation and the run-listener report happen on every call, but the enrollment record,
     * counts and upload happen only the first time. Tracking listeners are not notified.
     */
    public synchronized void enrollByName(String name) {
        if(!this.shutdown) {
            ConfigSnapshot config = this.getExperimentState();
            if(config == null) {
                return;
            }

            Long id = (Long) config.getExperimentIds().get(name);
            if(id == null) {
                return;
            }

            if(config.getActiveValues().containsKey(name)) {
                boolean newParticipation = this.historyTracker.recordParticipation(id, this.findExperiment(id).getIndex());
                this.handleEnrollment(id, newParticipation);
                if(this.enrolledIds.add(id)) {
                    this.metricsRecorder.remove(id);
                    this.eventTracker.recordEnrollment(this.buildRecord(id));
                    this.recordEnrollment(id);
                    this.dispatcher.scheduleUpload();
                }
            }
        }
    }

    /**
     * Null when there is no active profile or its update is not a ConfigUpdate.
     */
    private SessionEvent findExperiment(long experimentId) {
        UserProfile profile = this.experimentController.getActiveEvent();
        if(profile == null) {
            return null;
        }

        MetaData metaData = profile.getUpdate();
        if(!(metaData instanceof ConfigUpdate)) {
            return null;
        }

        return ((ConfigUpdate)metaData).getVariant(experimentId);
    }

    public synchronized ConfigSnapshot getExperimentState() {
        return this.experimentController.getConfig();
    }

    /**
     * Listeners are told before the lock is taken, then 1.0 is added to the metric and the event
     * is tracked.
     */
    public void trackSimpleEvent(String eventName) {
        if(!this.shutdown) {
            Map properties = new HashMap();
            this.notifyEvent(eventName, EventType.CUSTOM, properties);
            synchronized(this) {
                this.metricsRecorder.trackAdd(eventName, 1.0);
                this.eventTracker.trackEvent(eventName, EventType.CUSTOM, properties);
                this.dispatcher.scheduleUpload();
            }
        }
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    /**
     * Acts only when the id really changes: it updates the tracker and the Loader, then clears
     * seven attribute groups, leaving ENROLLMENT_COUNTS, which triggers one re-fetch.
     */
    public synchronized void setUserId(String value) {
        if(!ExceptionUtils.areEqual(this.userId, value)) {
            this.userId = value;
            this.eventTracker.setUserId(value);
            this.experimentController.setUserKey(value);
            this.clearAttributes(Arrays.asList(new AttributeGroup[]{AttributeGroup.PROVIDED, AttributeGroup.USER, AttributeGroup.DEVICE, AttributeGroup.PILOT, AttributeGroup.CUSTOMER, AttributeGroup.SESSION, AttributeGroup.INITIAL}));
        }
    }

    public String getUserIdValue() {
        return this.userId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    /**
     * Queues the update in the Loader with the current snapshot, forced ids and evaluation
     * context.
     */
    public synchronized void logEvent(ConfigUpdate update, String userId, String customUserId) {
        if(!this.shutdown) {
            this.experimentController.queueEvent(update, userId, customUserId, this.metricsRecorder.getSnapshot(), this.activeIds, this.createSnapshot());
        }
    }

    /**
     * A null name throws only while not shut down; listeners are called before the lock. INTERNAL
     * and SYSTEM events are tracked but add to no metric; other types add 1.0 under the type's
     * prefix plus the built name.
     */
    public void trackEventWithType(String name, EventType eventType, Map<String, Object> properties) {
        if(!this.shutdown) {
            if(name == null) {
                throw new NullPointerException(STRINGS[60]);
            }

            this.notifyEvent(name, eventType, properties);
            synchronized(this) {
                if(eventType != EventType.INTERNAL && eventType != EventType.SYSTEM) {
                    this.metricsRecorder.trackAdd(eventType.getV3Prefix() + ExperimentManager.buildEventName(name, eventType, properties), 1.0);
                }

                this.eventTracker.trackEvent(name, eventType, properties);
                this.dispatcher.scheduleUpload();
            }
        }
    }

    // Builds the metric name for view and interaction events from their properties.
    private static String buildEventName(String name, EventType eventType, Map<String, Object> properties) {
        // Other event types keep their name; view and interaction names are built from property
        // values, with a separator added before each later part only when the result is not empty
        // yet.
        if(eventType != EventType.VIEW && eventType != EventType.INTERACTION) {
            return name;
        }

        String result = "";
        if(properties.containsKey(STRINGS[40])) {
            result = result + properties.get(STRINGS[38]);
        }

        if(STRINGS[49].equals(properties.get(STRINGS[39]))) {
            if(properties.containsKey(STRINGS[44])) {
                if(result.length() > 0) {
                    result = result + STRINGS[45];
                }

                result = result + properties.get(STRINGS[47]);
            }
        }
        else if(STRINGS[42].equals(properties.get(STRINGS[35])) && properties.containsKey(STRINGS[37])) {
            if(result.length() > 0) {
                result = result + STRINGS[41];
            }

            result = result + properties.get(STRINGS[36]);
        }

        // Without the final property the parts built so far are returned as they are.
        if(!properties.containsKey(STRINGS[46])) {
            return result;
        }

        if(result.length() > 0) {
            return result + STRINGS[48] + properties.get(STRINGS[34]) + "";
        }

        return result + properties.get(STRINGS[43]);
    }

    /**
     * Passes the map to the tracker and schedules an upload; no metric is changed and no listener
     * is called.
     */
    public void trackMapEvent(String eventName, Map<String, Object> properties) {
        if(!this.shutdown) {
            synchronized(this) {
                this.eventTracker.trackMapEvent(eventName, properties);
                this.dispatcher.scheduleUpload();
            }
        }
    }

    public synchronized UserProfile getUserProfile() {
        return this.experimentController.getActiveEvent();
    }

    public synchronized Map<String, Set<String>> getVariantSets() {
        return Collections.unmodifiableMap(this.pendingStore.getVariantSets());
    }

    // a dashboard preview: the configuration's variants become the forced ones
    public void applyConfiguration(Configuration preview) {
        // The forced set is replaced under the lock, skipping experiments without a variant id;
        // the refresh and the persisting run after the lock is released.
        if(!this.shutdown) {
            synchronized(this) {
                this.activeIds.clear();
                for(Experiment experiment: preview.getExperiments()) {
                    if(experiment.getVariantId() != null) {
                        this.activeIds.add(experiment.getVariantId());
                    }
                }
            }
            this.refreshExperiments(Collections.emptyMap(), Collections.emptyMap());
            this.updateActiveIds();
        }
    }

    /**
     * The anonymous id comes from the stored profile and is null when none is stored.
     */
    synchronized Map<String, Object> getUserInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("userId", this.userId);
        info.put("anonymousUserId", this.userProfileStore.getRecord() == null ? null : this.userProfileStore.getRecord().getUserId());
        return info;
    }

    synchronized Map<String, Object> getDeviceInfo() {
        return this.deviceInfo.getInfo();
    }

    synchronized Map<String, Object> getAppInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("appKey", this.appKey);
        return info;
    }

    synchronized Map<String, Object> getSessionInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("session", this.sessionConfig.getSession());
        return info;
    }

    /**
     * Both sets are copied into new lists, so the caller gets a snapshot that later changes do not
     * alter.
     */
    synchronized Map<String, Object> getTargetingInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("enrolledIds", new ArrayList<>(this.enrolledIds));
        info.put("forcedIds", new ArrayList<>(this.activeIds));
        return info;
    }
}
