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
    private final StateStore baseStore;

    private int reentrantCount = 0;
    private final ApptimizeContext sdk;
    private VariantRecord bridge;

    StateStore activeStore;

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
        this.tempStore = new StateStore(tempStore, sdk, true);

        if (this.tempStore.getEvent() != null) {
            this.activeStore = this.tempStore;
            this.tempStore.reset();
        }

        try {
            final Class<Loader> stubClass = Loader.class;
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
        Set ignoredd = new HashSet<>();
        if (this.currentConfig != null) {
            enabledIds = this.currentConfig.getEnabledIds();
            ignoredd = this.currentConfig.getKeys();
        }
        JsonMapper.updateChecksum(signature, JsonMapper.serialize(enabledIds));
        JsonMapper.updateChecksum(signature, JsonMapper.serialize(ignoredd));
        return signature.getValue();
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

    public synchronized void queueEvent(final ConfigUpdate update, final String userId, final String customUserId, final ExperimentStateSnapshot ignoredGoalStates, final Set<Long> ignoredd, final EvaluationContext experimentContext) {
        if (!this.hasPendingChanges()) {
            this.enqueueOrApply(update, userId, customUserId, false, ignoredGoalStates, ignoredd, experimentContext);
            if (!UploadRecord.flowFlag) {
                return;
            }
        }
        final UserProfile meta = new UserProfile(this.clientId, userId, customUserId, this.sdk.getDispatcher().getTimestamp(), update, ignoredd, ExceptionUtils.currentKey());
        this.baseStore.setEvent(meta);
    }

    final synchronized boolean hasPendingChanges() {
        return this.activeStore != this.baseStore;
    }

    public synchronized void fetchConfig(final ExperimentStateSnapshot ignoredGoalStates, final Set<Long> ignoredd, final EvaluationContext experimentContext, final Runnable cb) {
        final boolean flag = UploadRecord.flowFlag;
        final UserProfile meta = this.activeStore.getEvent();
        if (meta != null) {
            final MetaData firstEvent = meta.getUpdate();
            dispatched: {
                if (firstEvent instanceof ConfigUpdate) {
                    this.dispatchTask(firstEvent, new ApplyResultsRunnable(this, firstEvent, ignoredGoalStates, meta, ignoredd, experimentContext, cb));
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

    synchronized void applyIfNewer(final MetaData update, final ExperimentStateSnapshot ignoredGoalStates, final UserProfile ignoredId, final Set<Long> ignoredd, final EvaluationContext experimentContext) {
        final UserProfile activeEvent = this.getActiveEvent();
        if (activeEvent != null && activeEvent.getUpdate().getVersion() > update.getVersion()) {
            return;
        }
        this.applyUpdateWithEvents((ConfigUpdate)update, ignoredGoalStates, ignoredId, ignoredd, experimentContext);
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    static Runnable newCallbackRunnable(final MetaData logEvent, final ObserverList<Observer> observers, final Runnable cb) {
        return new CallbackRunnable(observers, cb, logEvent);
    }

    private static Runnable newTaskRunnable(final MetaData logEvent, final ObserverList<Observer> observers, final Runnable cb) {
        return new CallbackRunnable(observers, cb, logEvent);
    }

    private void runTask(final MetaData logEvent, final Runnable cb) {
        newCallbackRunnable(logEvent, ObserverList.of(this.observers), cb).run();
    }

    private void dispatchTask(final MetaData logEvent, final Runnable cb) {
        newTaskRunnable(logEvent, ObserverList.of(this.observers), cb).run();
    }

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

    public void restoreBase() {
        MetaData update = null;
        final UserProfile meta;
        synchronized (this) {
            if (this.hasPendingChanges()) {
                this.activeStore.reset();
            }
            this.activeStore = this.baseStore;
            meta = this.activeStore.getEvent();
            if (meta != null) {
                update = meta.getUpdate();
            }
        }
        if (update instanceof ConfigUpdate) {
            this.eventSink.logEventAsync((ConfigUpdate)update, meta.getUserId(), meta.getCustomUserId(), true);
        }
        if (this.bridge != null) this.bridge.invoke(Loader.STRINGS[2], this.getVersion(), new Object[] { null });
    }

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

    synchronized void enqueueOrApply(final ConfigUpdate update, final String userId, final String customUserId, final boolean force, final ExperimentStateSnapshot ignoredGoalStates, final Set<Long> ignoredd, final EvaluationContext experimentContext) {
        final UserProfile metaData = this.activeStore.getEvent();
        final UserProfile metaData2 = new UserProfile(this.clientId, userId, customUserId, this.sdk.getDispatcher().getTimestamp(), update, ignoredd, ExceptionUtils.currentKey());
        if (!force && !isNewer(metaData, metaData2)) {
            this.activeStore.setEvent(metaData2);
            return;
        }
        final int version = update.getVersion();
        this.runTask(update, new DeferredApply(this, version, metaData2, update, ignoredGoalStates, ignoredd, experimentContext));
    }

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

    private synchronized void setConfigFromJson(final Map<Object, Object> map, final Map<String, Map<Object, Object>> map2, final Map<String, Map<Object, Object>> map3, final Map<String, Long> map4, final Set<Long> set, final Set<String> set2, final List<Object> list) {
        try {
            this.currentConfig = new ConfigSnapshot(UserProfile.fromJson(JsonUtils.toJsonObject(map), this.sdk), this.fromJsonMaps(map2), this.fromJsonMaps(map3), map4, set, set2, BuildInfo.fromJsonArray(JsonUtils.toJsonArray(list)));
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

    private synchronized void setConfig(final UserProfile metaData, final Map<String, StoredValue> map, final Map<String, StoredValue> map2, final Map<String, Long> map3, final Set<Long> set, final Set<String> set2, final List<BuildInfo> list) {
        this.currentConfig = new ConfigSnapshot(metaData, map, map2, map3, set, set2, list);
        try {
            if (this.bridge != null) this.bridge.invoke(Loader.STRINGS[4], this.getVersion(), new Object[] { JsonUtils.toMap(metaData.toJson()), toJsonMaps(map), toJsonMaps(map2), map3, set, set2, JsonUtils.toList(BuildInfo.toJsonArray(list)) });
        }
        catch (JSONException e) {
            Logger.logWarningAlwaysWithError(Loader.TAG, Loader.STRINGS[3], e);
            this.sdk.getErrorReporter().report(StoreType.CONFIG_ERROR, e);
        }
    }

    private synchronized void applyUpdateWithEvents(final ConfigUpdate configUpdate, final ExperimentStateSnapshot experimentStateSnapshot, final UserProfile metaMetaData, final Set<Long> set, final EvaluationContext experimentContext) {
        final boolean flag = UploadRecord.flowFlag;
        final List<Variant> list = new ArrayList<Variant>(experimentStateSnapshot.getVariants());
        final Map<Long, Variant> map = experimentStateSnapshot.getVariantsById();
        this.attributeStore.update(configUpdate.getAttributes(), experimentContext);
        final EvaluationContext context = experimentContext.withAttributes(this.attributeStore.getAttributes()).withVersion(this.versionInfo.getVersion()).withConfigVersion(configUpdate.getVersion());
        final Map<String, StoredValue> map1 = new HashMap<String, StoredValue>();
        final Map<String, StoredValue> map2 = new HashMap<String, StoredValue>();
        final Map<String, Long> map3 = new HashMap<String, Long>();
        final Map<Long, Variant> map4 = new HashMap<Long, Variant>();
        final Set<Long> set2 = new HashSet<Long>();
        new HashSet<Long>();
        final List<BuildInfo> list2 = new ArrayList<BuildInfo>();
        final EventSink events = EventSink.create();
        final boolean b2 = !allApply(configUpdate.getTargetingRules(), context);
        if (set.isEmpty()) {
            runSimplePipeline(configUpdate, map2, map3, list2, context, this.sdk);
        }
        final Set<String> keys = collectKeys(configUpdate, set, context);
        runPipeline(configUpdate, map, map4, map1, set2, map3, list2, events, set, context, this.appKey, this.userKey, this.sdk);
        for (final FocusEvent focusEvent : configUpdate.getFocusEvents()) {
            if (anyApplies(focusEvent.getAnyRules(), context) || (allApply(focusEvent.getAllRules(), context) && !b2)) {
                list2.add(focusEvent.getBuildInfo());
            }
            if (flag) {
                break;
            }
        }
        for (final Map.Entry<Long, Variant> entry : map.entrySet()) {
            final Long key = entry.getKey();
            if (!map4.containsKey(key)) {
                list.add(entry.getValue());
            }
            if (flag) {
                break;
            }
        }
        this.tracker.track(events.getEvents());
        this.setConfig(metaMetaData, map1, map2, map3, set2, keys, list2);
        this.reportEvents(new ExperimentStateSnapshot(map4, list, -1L));
        Logger.logVerboseAlways(Loader.TAG, Loader.STRINGS[7] + keys);
        Logger.logInfoAlways(Loader.TAG, Loader.STRINGS[8]);
    }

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

    private static void runPipeline(final ConfigUpdate configUpdate, final Map<Long, Variant> map, final Map<Long, Variant> map2, final Map<String, StoredValue> map3, final Set<Long> set, final Map<String, Long> map4, final List<BuildInfo> list, final EventSink sink, final Set<Long> set2, final EvaluationContext evaluationContext, final String s, final String s2, final ApptimizeContext configContext) {
        final EventRecorder eventAndValueHandler = new EventRecorder(map, map2, set, map3, map4, list, configContext);
        final ValueGate valueGate = new ValueGate(null);
        final FlaggedEventHandler flaggedHandler = new FlaggedEventHandler(sink);
        final ChainHandler nextEventHandler = new ChainHandler(valueGate, new ChainHandler(eventAndValueHandler, flaggedHandler));
        final ContextSource contextSource = new ContextSource(evaluationContext);
        final PipelineStep pipelineStep = new PipelineStep();
        final FlagGate flagGate = new FlagGate();
        final SetHolder setHolder = new SetHolder(set2);
        final EventReference step = new EventReference();
        final SinkPipeline pipeline = new SinkPipeline(s, s2, nextEventHandler);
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
        configUpdate.accept(pipeline);
    }

    private static void runSimplePipeline(final ConfigUpdate configUpdate, final Map<String, StoredValue> map, final Map<String, Long> map2, final List<BuildInfo> list, final EvaluationContext evaluationContext, final ApptimizeContext configContext) {
        final ExpressionFilter expressionFilter = new ExpressionFilter(map, map2, list, configContext);
        final ResultSink setSink = new ResultSink();
        expressionFilter.setSink(setSink);
        final ContextSource contextSource = new ContextSource(evaluationContext);
        expressionFilter.setContext(contextSource);
        configUpdate.accept(new PassThroughFilter(expressionFilter).addStep(contextSource).addStep(setSink));
    }

    private static boolean isNewer(final UserProfile metaMetaData, final UserProfile metaMetaData2) {
        if (metaMetaData == null) {
            return true;
        }
        if (metaMetaData2.getUpdate().getVersion() > metaMetaData.getUpdate().getVersion()) {
            return true;
        }
        if (!(metaMetaData.getUpdate() instanceof ConfigUpdate)) {
            return true;
        }
        if (!metaMetaData2.getUserId().equals(metaMetaData.getUserId())) {
            return true;
        }
        if (!metaMetaData2.getIdentityKey().equals(metaMetaData.getIdentityKey())) {
            return true;
        }
        return false;
    }

    public synchronized void addCallback(final ConfigCallback configCallback) {
        this.callbacks.add(configCallback);
    }

    private synchronized void reportEvents(final ExperimentStateSnapshot ignoredGoalStates) {
        this.sdk.getDispatcher().post(Threads.BACKGROUND, new ReportTask(this, ignoredGoalStates));
        if (this.bridge != null) this.bridge.invoke(Loader.STRINGS[17], this.getVersion(), new Object[0]);
    }

    private synchronized void scheduleInit() {
        this.sdk.getDispatcher().post(Threads.BACKGROUND, new CacheRefresher(this));
    }

    public synchronized UserProfile getActiveEvent() {
        return this.activeStore.getEvent();
    }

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
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = Loader.class.getSimpleName();
    }
}
