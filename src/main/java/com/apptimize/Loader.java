/*
 * Keeps the current experiment configuration for a user and decides when an incoming config update
 * replaces it. Two persisted record stores exist, a base store and a temporary store, and
 * activeStore always points at one of them. Updates arrive through queueEvent, enqueueOrApply or
 * processMap, are compared with the active record by isNewer, and winners run through visitor
 * pipelines in applyUpdateWithEvents to build a ConfigSnapshot that setConfig publishes. Most
 * methods that change state lock on the instance, and several forward their results through an
 * optional method bridge, tagged with the checksum from getVersion.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class Loader implements Lifecycle
{
    /**
     * Fixed for the loader's whole life: restoreBase points activeStore back here, and queueEvent
     * writes here while the temporary store is active.
     */
    private final StateStore baseStore;

    /**
     * Counts scheduleRetry calls since applyUpdate last set it to zero: the first call resets the
     * active store, the second calls restoreBase.
     */
    private int reentrantCount = 0;
    private final ApptimizeContext sdk;
    /**
     * Stays null if the method lookup in the constructor fails, which is why every invoke on it
     * checks for null first.
     */
    private VariantRecord bridge;

    /**
     * Holds either baseStore or tempStore, and no other value; hasPendingChanges depends on that.
     */
    StateStore activeStore;

    /**
     * Null until fetchConfig loads a snapshot or setConfig or setConfigFromJson builds one;
     * getVersion and getEnabledKeys treat null as empty sets.
     */
    private ConfigSnapshot currentConfig;
    private final List<Observer> observers;

    private ServiceHolder store;
    private final StateStore tempStore;

    private final String appKey;
    private final String clientId;

    private final ExperimentManager eventSink;

    private final Tracker tracker;

    private VersionInfo versionInfo;
    private final FlagStore attributeStore;
    private String userKey;
    static final String TAG;
    private static final String[] STRINGS;

    /**
     * Copy-on-write, so other code can iterate the list without holding the Loader lock while
     * addCallback appends.
     */
    List<ConfigCallback> callbacks = new CopyOnWriteArrayList<>();

    public Loader(StateStore activeStore, ServiceHolder store, ServiceHolder tempStore, List<Observer> observers, ExperimentManager eventSink, Tracker tracker, FlagStore attributeStore, String appKey, String userKey, String clientId, ApptimizeContext sdk, VersionInfo versionInfo)
    {
        this.activeStore = activeStore;
        this.baseStore = activeStore;
        this.store = store;
        this.observers = observers;
        this.eventSink = eventSink;
        this.tracker = tracker;
        this.attributeStore = attributeStore;
        this.appKey = appKey;
        this.clientId = clientId;
        this.sdk = sdk;
        this.versionInfo = versionInfo;

        this.setUserKey(userKey);

        Logger.logInfo(TAG, Loader.STRINGS[9]);
        // Wraps the second ServiceHolder, passed in under the name tempStore, in a StateStore of
        // its own with the flag set to true.
        this.tempStore = new StateStore(tempStore, sdk, true);

        // If a record is already in the temporary store, the loader starts with that store active,
        // so hasPendingChanges is true from the outset, and then calls reset on it.
        if (this.tempStore.getRecord() != null) {
            this.activeStore = this.tempStore;
            this.tempStore.reset();
        }

        try {
            final Class<Loader> stubClass = Loader.class;
            // Registers three of this class's declared methods under names from STRINGS and binds
            // them to the process. If any lookup fails, the error is logged and bridge stays null.
            this.bridge = new MethodBinderBuilder(this)
                    .addMethod(Loader.STRINGS[12], stubClass.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .addMethod(Loader.STRINGS[10], stubClass.getDeclaredMethod(""))
                    .addMethod(Loader.STRINGS[11], stubClass.getDeclaredMethod("", Map.class))
                    .bind(sdk.getProcess());
        }
        catch (NoSuchMethodException ex) {
            Logger.logErrorAlwaysWithError(Loader.TAG, Loader.STRINGS[13], ex);
        }
        this.setUserKey(userKey);
    }

    @Override
    public synchronized long getVersion() {
        final Adler32 signature = new Adler32();
        Set enabledIds = new HashSet<>();
        Set keys = new HashSet<>();
        if (this.currentConfig != null) {
            enabledIds = this.currentConfig.getEnabledIds();
            keys = this.currentConfig.getKeys();
        }
        JsonMapper.updateChecksum(signature, JsonMapper.serialize(enabledIds));
        JsonMapper.updateChecksum(signature, JsonMapper.serialize(keys));
        return signature.getValue();
    }

    /**
     * The lifecycle hooks are no-ops; nothing here depends on start, stop or flush being called.
     */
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
     * With no pending changes, the update goes to enqueueOrApply unforced. If the temporary store
     * is active, the update is only written to the base store as a UserProfile, so restoreBase
     * finds it later.
     */
    public synchronized void queueEvent(final ConfigUpdate update, final String userId, final String customUserId, final ExperimentStateSnapshot state, final Set<Long> forcedIds, final EvaluationContext experimentContext) {
        if (!this.hasPendingChanges()) {
            this.enqueueOrApply(update, userId, customUserId, false, state, forcedIds, experimentContext);
            // When UploadRecord.flowFlag is set, the update is also written to the base store
            // after the enqueueOrApply call.
            if (!UploadRecord.flowFlag) {
                return;
            }
        }
        final UserProfile meta = new UserProfile(this.clientId, userId, customUserId, this.sdk.getDispatcher().getTimestamp(), update, forcedIds, ExceptionUtils.currentKey());
        this.baseStore.setRecord(meta);
    }

    /**
     * True exactly when activeStore is the temporary store, because the field only ever holds one
     * of the two stores.
     */
    final synchronized boolean hasPendingChanges() {
        return this.activeStore != this.baseStore;
    }

    /**
     * With no active record, this logs and runs cb directly on the calling thread. If the record
     * holds a ConfigUpdate, an ApplyResultsRunnable carrying cb is run. Otherwise currentConfig is
     * reloaded from the store's service and a FallbackRunnable carrying cb is run; in those two
     * cases the runnables decide when cb is called.
     */
    public synchronized void fetchConfig(final ExperimentStateSnapshot state, final Set<Long> forcedIds, final EvaluationContext experimentContext, final Runnable cb) {
        final boolean flag = UploadRecord.flowFlag;
        final UserProfile meta = this.activeStore.getRecord();
        if (meta != null) {
            final MetaData firstEvent = meta.getUpdate();
            // Breaking out of this labelled block skips the reload and fallback when the
            // ConfigUpdate path was taken.
            dispatched: {
                if (firstEvent instanceof ConfigUpdate) {
                    this.dispatchTask(firstEvent, new ApplyResultsRunnable(this, firstEvent, state, meta, forcedIds, experimentContext, cb));
                    if (!flag) {
                        break dispatched;
                    }
                }
                this.currentConfig = ConfigLoader.load(this.store.getService(), this.sdk);
                this.dispatchTask(firstEvent, new FallbackRunnable(this, cb));
            }
            if (!flag) {
                return;
            }
        }
        Logger.logDebugAlways(Loader.TAG, Loader.STRINGS[1]);
        cb.run();
    }

    synchronized void applyIfNewer(final MetaData update, final ExperimentStateSnapshot state, final UserProfile profile, final Set<Long> forcedIds, final EvaluationContext experimentContext) {
        // Drops the update only if the active record's version is strictly higher: active 7 and
        // update 7 applies, active 7 and update 6 returns. The cast below requires callers to pass
        // a ConfigUpdate.
        final UserProfile activeEvent = this.getActiveEvent();
        if (activeEvent != null && activeEvent.getUpdate().getVersion() > update.getVersion()) {
            return;
        }
        this.applyUpdateWithEvents((ConfigUpdate)update, state, profile, forcedIds, experimentContext);
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * Package-visible factory; it builds the same CallbackRunnable as newTaskRunnable.
     */
    static Runnable newCallbackRunnable(final MetaData logEvent, final ObserverList<Observer> observers, final Runnable cb) {
        return new CallbackRunnable(observers, cb, logEvent);
    }

    private static Runnable newTaskRunnable(final MetaData logEvent, final ObserverList<Observer> observers, final Runnable cb) {
        return new CallbackRunnable(observers, cb, logEvent);
    }

    /**
     * Runs the wrapped task at once on the calling thread, still inside whatever lock the caller
     * holds; nothing is posted to a dispatcher.
     */
    private void runTask(final MetaData logEvent, final Runnable cb) {
        newCallbackRunnable(logEvent, ObserverList.of(this.observers), cb).run();
    }

    private void dispatchTask(final MetaData logEvent, final Runnable cb) {
        newTaskRunnable(logEvent, ObserverList.of(this.observers), cb).run();
    }

    /**
     * Does nothing when the process is disabled or no changes are pending. After applyUpdate sets
     * the counter to zero, call one resets the active store and call two restores the base store.
     * Once the base store is active, later calls stop at hasPendingChanges.
     */
    void scheduleRetry() {
        if (!this.sdk.getProcess().isEnabled()) {
            return;
        }
        if (!this.hasPendingChanges()) {
            return;
        }
        ++this.reentrantCount;
        if (this.reentrantCount == 2) {
            this.restoreBase();
            if (!UploadRecord.flowFlag) {
                return;
            }
        }
        if (this.reentrantCount != 1) {
            return;
        }
        this.activeStore.reset();
    }

    /**
     * Inside the lock it switches to the temporary store, sets the retry counter to zero, then
     * resets and commits that store. Logging the event and the bridge call happen after the lock
     * is released.
     */
    public void applyUpdate(final ConfigUpdate update) {
        synchronized (this) {
            this.reentrantCount = 0;
            Logger.logInfo(Loader.TAG, Loader.STRINGS[14]);
            this.activeStore = this.tempStore;
            this.activeStore.reset();
            this.activeStore.commit();
        }
        this.eventSink.logEventAsync(update, "", null, true);
        try {
            if (this.bridge != null) this.bridge.invoke(Loader.STRINGS[16], this.getVersion(), new Object[] { JsonUtils.toMap(update.toJson()) });
        }
        catch (JSONException e) {
            Logger.logWarningAlwaysWithError(Loader.TAG, Loader.STRINGS[15], e);
            this.sdk.getErrorReporter().report(StoreType.CONFIG_ERROR, e);
        }
    }

    /**
     * Resets the temporary store if it is active, then makes the base store active. If the base
     * record holds a ConfigUpdate, that update is logged again with the stored user ids. The
     * bridge receives a single null argument.
     */
    public void restoreBase() {
        MetaData update = null;
        final UserProfile meta;
        synchronized (this) {
            if (this.hasPendingChanges()) {
                this.activeStore.reset();
            }
            this.activeStore = this.baseStore;
            meta = this.activeStore.getRecord();
            if (meta != null) {
                update = meta.getUpdate();
            }
        }
        if (update instanceof ConfigUpdate) {
            this.eventSink.logEventAsync((ConfigUpdate)update, meta.getUserId(), meta.getCustomUserId(), true);
        }
        if (this.bridge != null) this.bridge.invoke(Loader.STRINGS[2], this.getVersion(), new Object[] { null });
    }

    /**
     * A null map means "drop pending changes" and restores the base store. A non-null map is
     * parsed into a ConfigUpdate; a parse failure is logged and reported, and nothing is applied.
     */
    public void processMap(final Map<Object, Object> configuration) {
        if (configuration == null) {
            this.restoreBase();
            if (!UploadRecord.flowFlag) {
                return;
            }
        }
        ConfigUpdate update = null;
        try {
            update = ConfigUpdate.fromJson(JsonUtils.toJsonObject(configuration), this.sdk);
        }
        catch (JSONException e) {
            Logger.logWarningAlwaysWithError(Loader.TAG, Loader.STRINGS[0], e);
            this.sdk.getErrorReporter().report(StoreType.CONFIG_ERROR, e);
        }
        if (update != null) {
            this.applyUpdate(update);
        }
    }

    /**
     * Builds a timestamped profile for the update. Unless forced or newer by isNewer, the profile
     * simply replaces the active record and no pipeline runs. Otherwise DeferredApply runs
     * synchronously through runTask.
     */
    synchronized void enqueueOrApply(final ConfigUpdate update, final String userId, final String customUserId, final boolean force, final ExperimentStateSnapshot state, final Set<Long> forcedIds, final EvaluationContext experimentContext) {
        final UserProfile current = this.activeStore.getRecord();
        final UserProfile profile = new UserProfile(this.clientId, userId, customUserId, this.sdk.getDispatcher().getTimestamp(), update, forcedIds, ExceptionUtils.currentKey());
        if (!force && !isNewer(current, profile)) {
            this.activeStore.setRecord(profile);
            return;
        }
        final int version = update.getVersion();
        this.runTask(update, new DeferredApply(this, version, profile, update, state, forcedIds, experimentContext));
    }

    /**
     * Converts each StoredValue to a plain map under its key, and a JSONException from any entry
     * propagates. When UploadRecord.flowFlag is set, the loop stops after the first entry.
     */
    private static Map<String, Map<Object, Object>> toJsonMaps(final Map<String, StoredValue> map) throws JSONException {
        final boolean flag = UploadRecord.flowFlag;
        final HashMap<String, Map<Object, Object>> hashMap = new HashMap<String, Map<Object, Object>>();
        for (final Map.Entry<String, StoredValue> entry : map.entrySet()) {
            hashMap.put(entry.getKey(), JsonUtils.toObjectMap(entry.getValue().toJson()));
            if (flag) {
                break;
            }
        }
        return hashMap;
    }

    /**
     * Inverse of toJsonMaps. A parsed object that is not a StoredValue is rethrown as
     * JSONException, so callers handle only one exception type.
     */
    private Map<String, StoredValue> fromJsonMaps(final Map<String, Map<Object, Object>> map) throws JSONException {
        final boolean flag = UploadRecord.flowFlag;
        final HashMap<String, StoredValue> hashMap = new HashMap<String, StoredValue>();
        for (final Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                hashMap.put(entry.getKey(), (StoredValue)StringFormatter.fromJson(JsonUtils.toJsonObject(entry.getValue()), this.sdk));
            }
            catch (ClassCastException ex) {
                throw new JSONException(ex.getMessage());
            }
            if (flag) {
                break;
            }
        }
        return hashMap;
    }

    /**
     * Takes the same seven argument shapes that setConfig sends through the bridge and matches the
     * seven-parameter lookup in the constructor. On a JSON or config error it logs and reports,
     * and currentConfig keeps its previous value.
     */
    private synchronized void setConfigFromJson(final Map<Object, Object> profileJson, final Map<String, Map<Object, Object>> activeValues, final Map<String, Map<Object, Object>> inactiveValues, final Map<String, Long> experimentIds, final Set<Long> enabledIds, final Set<String> keys, final List<Object> summaries) {
        try {
            this.currentConfig = new ConfigSnapshot(UserProfile.fromJson(JsonUtils.toJsonObject(profileJson), this.sdk), this.fromJsonMaps(activeValues), this.fromJsonMaps(inactiveValues), experimentIds, enabledIds, keys, BuildInfo.fromJsonArray(JsonUtils.toJsonArray(summaries)));
        }
        catch (JSONException ex) {
            Logger.logWarningAlwaysWithError(Loader.TAG, Loader.STRINGS[6], ex);
            this.sdk.getErrorReporter().report(StoreType.CONFIG_ERROR, ex);
        }
        catch (ConfigException ex2) {
            Logger.logWarningAlwaysWithError(Loader.TAG, Loader.STRINGS[5], ex2);
            this.sdk.getErrorReporter().report(StoreType.CONFIG_ERROR, ex2);
        }
    }

    /**
     * The snapshot is replaced before forwarding, so a conversion failure below leaves the new
     * snapshot in place while the bridge is not told about it.
     */
    private synchronized void setConfig(final UserProfile profile, final Map<String, StoredValue> activeValues, final Map<String, StoredValue> inactiveValues, final Map<String, Long> experimentIds, final Set<Long> enabledIds, final Set<String> keys, final List<BuildInfo> summaries) {
        this.currentConfig = new ConfigSnapshot(profile, activeValues, inactiveValues, experimentIds, enabledIds, keys, summaries);
        try {
            if (this.bridge != null) this.bridge.invoke(Loader.STRINGS[4], this.getVersion(), new Object[] { JsonUtils.toMap(profile.toJson()), toJsonMaps(activeValues), toJsonMaps(inactiveValues), experimentIds, enabledIds, keys, JsonUtils.toList(BuildInfo.toJsonArray(summaries)) });
        }
        catch (JSONException e) {
            Logger.logWarningAlwaysWithError(Loader.TAG, Loader.STRINGS[3], e);
            this.sdk.getErrorReporter().report(StoreType.CONFIG_ERROR, e);
        }
    }

    /**
     * Flags are updated in attributeStore before the context is derived, so every rule below sees
     * the new flags, app version and config version. The simple pipeline, key collection and main
     * pipeline fill the local maps. Matching focus events are then added, and variants missing
     * from the new result are carried over. Events are tracked, the snapshot is published, and a
     * snapshot with marker -1 is reported.
     */
    private synchronized void applyUpdateWithEvents(final ConfigUpdate configUpdate, final ExperimentStateSnapshot experimentStateSnapshot, final UserProfile profile, final Set<Long> forcedIds, final EvaluationContext experimentContext) {
        final boolean flag = UploadRecord.flowFlag;
        final List<Variant> variants = new ArrayList<Variant>(experimentStateSnapshot.getVariants());
        final Map<Long, Variant> previousById = experimentStateSnapshot.getVariantsById();
        this.attributeStore.update(configUpdate.getFlags(), experimentContext);
        final EvaluationContext context = experimentContext.withFlags(this.attributeStore.copyFlags()).withVersions(this.versionInfo.getVersion()).withConfigVersion(configUpdate.getVersion());
        final Map<String, StoredValue> activeValues = new HashMap<String, StoredValue>();
        final Map<String, StoredValue> inactiveValues = new HashMap<String, StoredValue>();
        final Map<String, Long> experimentIds = new HashMap<String, Long>();
        final Map<Long, Variant> variantsById = new HashMap<Long, Variant>();
        final Set<Long> enabledIds = new HashSet<Long>();
        final List<BuildInfo> summaries = new ArrayList<BuildInfo>();
        final EventSink events = EventSink.create();
        // A null rule list counts as met, because allApply returns true for null.
        final boolean rulesUnmet = !allApply(configUpdate.getTargetingRules(), context);
        // inactiveValues are computed only when no ids are forced; otherwise they stay empty.
        if (forcedIds.isEmpty()) {
            runSimplePipeline(configUpdate, inactiveValues, experimentIds, summaries, context, this.sdk);
        }
        final Set<String> keys = collectKeys(configUpdate, forcedIds, context);
        runPipeline(configUpdate, previousById, variantsById, activeValues, enabledIds, experimentIds, summaries, events, forcedIds, context, this.appKey, this.userKey, this.sdk);
        for (final FocusEvent focusEvent : configUpdate.getFocusEvents()) {
            // A focus event is added if any of its any-rules holds, or if all of its all-rules
            // hold and the update's own rules held. For example, with an empty any-list, a null
            // all-list and met top-level rules, the event is added.
            if (anyApplies(focusEvent.getAnyRules(), context) || (allApply(focusEvent.getAllRules(), context) && !rulesUnmet)) {
                summaries.add(focusEvent.getBuildInfo());
            }
            if (flag) {
                break;
            }
        }
        // Variants from the previous snapshot whose ids the pipeline did not produce are appended
        // to the list, so they stay in the reported list but not in variantsById.
        for (final Map.Entry<Long, Variant> entry : previousById.entrySet()) {
            final Long key = entry.getKey();
            if (!variantsById.containsKey(key)) {
                variants.add(entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        this.tracker.track(events.getEvents());
        this.setConfig(profile, activeValues, inactiveValues, experimentIds, enabledIds, keys, summaries);
        this.reportEvents(new ExperimentStateSnapshot(variantsById, variants, -1L));
        Logger.logVerboseAlways(Loader.TAG, Loader.STRINGS[7] + keys);
        Logger.logInfoAlways(Loader.TAG, Loader.STRINGS[8]);
    }

    /**
     * Returns on the first rule that evaluates to TRUE, and a null result counts as false. An
     * empty list gives false.
     */
    private static boolean anyApplies(final List<TargetingRule> list, final EvaluationContext evaluationContext) {
        final boolean flag = UploadRecord.flowFlag;
        for (final TargetingRule targetingRule : list) {
            final Boolean evaluate = targetingRule.evaluate(evaluationContext);
            if (evaluate != null && evaluate) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    /**
     * A null list gives true, while a null result or FALSE from any rule gives false. For example,
     * [TRUE, null] gives false.
     */
    static boolean allApply(final List<TargetingRule> list, final EvaluationContext evaluationContext) {
        final boolean flag = UploadRecord.flowFlag;
        if (list == null) {
            return true;
        }
        for (final TargetingRule targetingRule : list) {
            final Boolean evaluate = targetingRule.evaluate(evaluationContext);
            if (evaluate == null || !evaluate) {
                return false;
            }
            if (flag) {
                break;
            }
        }
        return true;
    }

    /**
     * Walks the update with a filter that sees the forced ids and the context, and returns the key
     * set the builder gathered during that walk.
     */
    private static Set<String> collectKeys(final ConfigUpdate configUpdate, final Set<Long> set, final EvaluationContext evaluationContext) {
        final FilterBuilder filterBuilder = new FilterBuilder();
        final SetHolder setHolder = new SetHolder(set);
        filterBuilder.setSetSource(setHolder);
        final ContextSource contextSource = new ContextSource(evaluationContext);
        filterBuilder.setContextSource(contextSource);
        final EventFilter eventFilter = new EventFilter(filterBuilder);
        eventFilter.addStep(setHolder);
        eventFilter.addStep(contextSource);
        configUpdate.accept(eventFilter);
        return filterBuilder.getResult();
    }

    /**
     * Results arrive through a handler chain: valueGate first, then EventRecorder, then
     * FlaggedEventHandler, which writes into sink. Steps run in the order added. The gate,
     * recorder and step objects hold links to one another, and those links must all be set before
     * the update is visited.
     */
    private static void runPipeline(final ConfigUpdate configUpdate, final Map<Long, Variant> previousById, final Map<Long, Variant> variantsById, final Map<String, StoredValue> values, final Set<Long> enabledIds, final Map<String, Long> experimentIds, final List<BuildInfo> summaries, final EventSink sink, final Set<Long> forcedIds, final EvaluationContext evaluationContext, final String appKey, final String userKey, final ApptimizeContext configContext) {
        final EventRecorder eventAndValueHandler = new EventRecorder(previousById, variantsById, enabledIds, values, experimentIds, summaries, configContext);
        final ValueGate valueGate = new ValueGate(null);
        final FlaggedEventHandler flaggedHandler = new FlaggedEventHandler(sink);
        final ChainHandler nextEventHandler = new ChainHandler(valueGate, new ChainHandler(eventAndValueHandler, flaggedHandler));
        final ContextSource contextSource = new ContextSource(evaluationContext);
        final PipelineStep pipelineStep = new PipelineStep();
        final FlagGate flagGate = new FlagGate();
        final SetHolder setHolder = new SetHolder(forcedIds);
        final EventReference step = new EventReference();
        final SinkPipeline pipeline = new SinkPipeline(appKey, userKey, nextEventHandler);
        pipeline.addStep(contextSource);
        pipeline.addStep(setHolder);
        pipeline.addStep(pipelineStep);
        pipeline.addStep(flagGate);
        pipeline.addStep(step);
        flagGate.setStep(pipelineStep);
        flagGate.setContext(contextSource);
        flagGate.setSet(setHolder);
        pipelineStep.setPipeline(pipeline);
        valueGate.setContext(contextSource);
        valueGate.setSet(setHolder);
        valueGate.setFlagGate(flagGate);
        FlaggedEventHandler.setGate(flaggedHandler, flagGate);
        EventRecorder.setConfig(eventAndValueHandler, step);
        EventRecorder.setRecordingEnabled(eventAndValueHandler, flagGate);
        // Must come last: visiting earlier would run the steps before their links are set.
        configUpdate.accept(pipeline);
    }

    /**
     * Fills the given values map together with experimentIds and summaries. The same experimentIds
     * and summaries objects are later passed to runPipeline, so entries from both runs end up
     * together.
     */
    private static void runSimplePipeline(final ConfigUpdate configUpdate, final Map<String, StoredValue> values, final Map<String, Long> experimentIds, final List<BuildInfo> summaries, final EvaluationContext evaluationContext, final ApptimizeContext configContext) {
        final ExpressionFilter expressionFilter = new ExpressionFilter(values, experimentIds, summaries, configContext);
        final ResultSink setSink = new ResultSink();
        expressionFilter.setSink(setSink);
        final ContextSource contextSource = new ContextSource(evaluationContext);
        expressionFilter.setContext(contextSource);
        configUpdate.accept(new PassThroughFilter(expressionFilter).addStep(contextSource).addStep(setSink));
    }

    /**
     * The candidate wins when there is no current record, its version is higher, the current
     * update is not a ConfigUpdate, or the user id or identity key differs. For example, with the
     * same v5, user and key, the result is false; a v4 candidate for another user gives true even
     * though its version is lower.
     */
    private static boolean isNewer(final UserProfile current, final UserProfile candidate) {
        if (current == null) {
            return true;
        }
        if (candidate.getUpdate().getVersion() > current.getUpdate().getVersion()) {
            return true;
        }
        if (!(current.getUpdate() instanceof ConfigUpdate)) {
            return true;
        }
        if (!candidate.getUserId().equals(current.getUserId())) {
            return true;
        }
        if (!candidate.getIdentityKey().equals(current.getIdentityKey())) {
            return true;
        }
        return false;
    }

    public synchronized void addCallback(final ConfigCallback configCallback) {
        this.callbacks.add(configCallback);
    }

    /**
     * ReportTask runs later on the background thread, so the bridge call below may happen before
     * the report.
     */
    private synchronized void reportEvents(final ExperimentStateSnapshot state) {
        this.sdk.getDispatcher().post(Threads.BACKGROUND, new ReportTask(this, state));
        if (this.bridge != null) this.bridge.invoke(Loader.STRINGS[17], this.getVersion(), new Object[0]);
    }

    /**
     * Posts a CacheRefresher bound to this loader to the background thread.
     */
    private synchronized void scheduleInit() {
        this.sdk.getDispatcher().post(Threads.BACKGROUND, new CacheRefresher(this));
    }

    /**
     * Reads from whichever store is currently active, so while changes are pending this is the
     * temporary store's record.
     */
    public synchronized UserProfile getActiveEvent() {
        return this.activeStore.getRecord();
    }

    /**
     * With no snapshot it returns an empty immutable set; otherwise it returns the snapshot's set
     * as given.
     */
    public synchronized Set<Long> getEnabledKeys() {
        if (this.currentConfig == null) {
            return Collections.emptySet();
        }
        return this.currentConfig.getEnabledIds();
    }

    public synchronized ConfigSnapshot getConfig() {
        return this.currentConfig;
    }


    static {
        // Holds the 18 entries that STRINGS is indexed by throughout the class, indexes 0 to 17.
        final String[] strings = new String[18];
        for (int index = 0; index < strings.length; index++) {
            // each entry is XOR-decoded with a rolling five-value key
            final char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int key;
                switch (pos % 5) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 97;
                        break;
                    case 2:
                        key = 105;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ key);
            }
            // Each result is interned before it is stored.
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
        // TAG is assigned in the same static initializer, so it is ready before any constructor or
        // logging call uses it.
        TAG = Loader.class.getSimpleName();
    }
}
