/*
 * Keeps this process's current experiment state snapshot and controls how it changes. Server
 * states come in through update, which orders them by timestamp and prunes local variants. Local
 * metric changes go through trackAdd, trackSet and remove; each one bumps the snapshot timestamp
 * and reports a content-hash version through reporter. PersistentSettings loads the state at
 * construction and saves it on stop or apply. In a non-primary process apply leaves local state
 * alone and hands a serialized copy to fallback, and after shutdown the guarded methods return
 * without effect.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ExperimentStateManager implements Lifecycle {
    static final String TAG = ExperimentStateManager.class.getSimpleName();
    /**
     * The message and dispatch-name table, filled by the static initializer at the end of the
     * class before any constructor runs.
     */
    private static final String[] strings;

    /**
     * When true, this object has stopped, and no state changes should occur after that.
     */
    private volatile boolean disabled = false;
    /**
     * Changes assign a new ExperimentStateSnapshot rather than editing its list or timestamp in
     * place, but trackAdd, trackSet and remove do edit the Variant objects it holds.
     */
    ExperimentStateSnapshot snapshot = new ExperimentStateSnapshot();
    /**
     * -1 for invalid - not retrieved yet.
     */
    long lastVersion = -1;

    private final PersistentSettings settings;
    private ApptimizeContext context;

    /**
     * Stays null if binding fails in the constructor, which is why every use checks for null
     * first.
     */
    private VariantRecord reporter;
    private MethodDispatcher fallback;

    public ExperimentStateManager(ServiceHolder holder, ApptimizeContext context) {
        this.context = context;
        settings = new PersistentSettings(this, holder, context);
        settings.addEntry(PersistentSettings.jsonObjectStore, new SnapshotEntry(this, context));
        settings.addEntry(PersistentSettings.longStore, new VersionEntry(this));
        settings.addEntry(PersistentSettings.jsonObjectStore, new VariantStateEntry(this, context));
        // A failed getDeclaredMethod lookup is logged and construction goes on; reporter stays
        // null if the failure came before its bind, and fallback stays null if it came before its
        // build.
        try {
            this.reporter = new MethodBinderBuilder(this)
                    .addMethod(strings[3], ExperimentStateManager.class.getDeclaredMethod("", long.class))
                    .addMethod(strings[2], ExperimentStateManager.class.getDeclaredMethod("", String.class, double.class))
                    .addMethod(strings[1], ExperimentStateManager.class.getDeclaredMethod("", String.class, double.class))
                    .bind(context.getProcess());
            this.fallback = new DispatcherBuilder(this)
                    .addMethod(strings[4], ExperimentStateManager.class.getDeclaredMethod("", Map.class))
                    .build(context.getProcess());
        } catch (NoSuchMethodException err) {
            Logger.logErrorAlwaysWithError(TAG, strings[0], err);
        }
        // Runs last, so all three entries are registered before loadAll reads stored state.
        start();
    }

    /**
     * The version is a hash of the snapshot's JSON as an object map, not lastVersion or the
     * timestamp, so equal content gives an equal version; a JSON failure is logged and reported,
     * and 0 is returned.
     */
    @Override
    public long getVersion() {
        try {
            return JsonMapper.hash(JsonUtils.toObjectMap(snapshot.toJson()));
        } catch (JSONException err) {
            Logger.logErrorWithError(TAG, strings[8], err);
            context.getErrorReporter().report(StoreType.JSON, err);
            return 0;
        }
    }

    @Override
    public void start() {
        settings.loadAll();
    }

    /**
     * Schedules a save with saveSoon instead of writing at once.
     */
    @Override
    public void stop() {
        context.getProcess().checkState();
        settings.saveSoon();
    }

    @Override
    public void flush() {
        context.getProcess().checkState();
        if (reporter != null) reporter.onFlushed(getVersion());
    }

    /**
     * once shut down, there should be no further state changes.
     */
    public synchronized void shutdown() {
        // Set under the lock, so an update or track call already running finishes first, and every
        // later guarded call sees the flag and returns.
        disabled = true;
        settings.disable();
    }

    protected synchronized ExperimentStateSnapshot getSnapshot() {
        return snapshot;
    }

    protected synchronized long getLastVersion() {
        return lastVersion;
    }

    protected synchronized void update(ExperimentStateSnapshot newState) {
        if (disabled) {
            return;
        }
        context.getProcess().checkState();
        // Negative timestamps throw; because lastVersion starts at -1, the first accepted state
        // may carry timestamp 0.
        if (newState.getTimestamp() < 0) {
            throw new IllegalStateException(strings[16]);
        }
        // Older states are logged and dropped, and an equal timestamp only warns. Example: with
        // lastVersion 5, timestamps 4 and 5 are ignored and 6 is taken.
        if (newState.getTimestamp() < lastVersion) {
            Logger.logErrorAlways(TAG, strings[15]);
            return;
        }
        if (newState.getTimestamp() == lastVersion) {
            Logger.logWarning(TAG, strings[17]);
            return;
        }
        lastVersion = newState.getTimestamp();
        // Only the ids of the new state's variants are read. With UploadRecord.alternateFlow set,
        // each of these loops stops after its first element.
        HashSet<Long> serverLiveIds = new HashSet<>();
        for (Variant v : newState.getVariants()) {
            serverLiveIds.add(v.details.getId());
            if (UploadRecord.alternateFlow) break;
        }
        boolean hasDeadVariants = false;
        List<Variant> newVariants = new ArrayList<>();
        for (Variant v : snapshot.getVariants()) {
            // variants whose ids appear in the new state are dropped
            if (!serverLiveIds.contains(v.details.getId())) {
                newVariants.add(v);
            } else {
                // Records that at least one local variant matched an id in the new state; under
                // alternateFlow that variant is also kept.
                hasDeadVariants = true;
                if (UploadRecord.alternateFlow) {
                    newVariants.add(v);
                }
            }
            if (UploadRecord.alternateFlow) break;
        }
        // Example: a snapshot [A(id 1), B(id 2)] at timestamp 4 and a new state at 7 holding ids
        // {2, 3}. B is dropped, and since 4 differs from 7 the snapshot becomes [A] at 5. With
        // equal timestamps a new snapshot is made only if the list changed, and its timestamp
        // rises by one only when the kept list is not empty.
        if (hasDeadVariants) {
            if (snapshot.getTimestamp() != newState.getTimestamp()) {
                snapshot = new ExperimentStateSnapshot(snapshot.getVariantsById(), newVariants, snapshot.getTimestamp() + 1);
            } else if (!newVariants.equals(snapshot.getVariants())) {
                long timestamp = snapshot.getTimestamp();
                if (!newVariants.isEmpty()) {
                    timestamp += 1;
                }
                snapshot = new ExperimentStateSnapshot(snapshot.getVariantsById(), newVariants, timestamp);
            }
        }
        // Reported for every accepted state, even when the snapshot was not replaced.
        if (reporter != null) reporter.onUpdated(getVersion());
    }

    /**
     * Untrack tracked data
     *
     * @param variantId variantId from which to remove the track
     */
    protected synchronized void remove(long variantId) {
        // Logged before the disabled check, so calls made after shutdown still reach the debug
        // log.
        DebugLogger.logValue(strings[11], variantId);
        if (disabled) {
            return;
        }
        Variant v = snapshot.getVariantsById().get(variantId);
        DebugLogger.logField(strings[10], v);
        // An unknown id leaves the snapshot unchanged and reports nothing.
        if (v == null) {
            return;
        }
        // The variant is reset in place, then the timestamp is bumped and the new hash is sent
        // along with the id.
        v.reset();
        bumpVersion();
        if (reporter != null) this.reporter.invoke(strings[9], this.getVersion(), variantId);
    }

    /**
     * add data to be tracked
     *
     * @param key   to reference the value added
     * @param value value to be added / incremented
     */
    protected synchronized void trackAdd(String key, double value) {
        if (disabled) {
            return;
        }
        // Every variant in the id map gets the same key and value. With an empty map nothing
        // changes, yet the timestamp is still bumped and the call is still reported.
        for (Variant v : snapshot.getVariantsById().values()) {
            Logger.logVerboseAlways(TAG, strings[14] + v.details.getName() + strings[13]);
            v.metrics.add(key, value);
            if (UploadRecord.alternateFlow) break;
        }
        bumpVersion();
        if (reporter != null) this.reporter.invoke(strings[12], this.getVersion(), key, value);
    }

    /**
     * set value to be tracked
     *
     * @param key   to reference the value set
     * @param value value to be set
     */
    protected synchronized void trackSet(String key, double value) {
        if (disabled) {
            return;
        }
        // Same shape as trackAdd, but metrics.set replaces the value instead of adding to it.
        for (Variant v : snapshot.getVariantsById().values()) {
            Logger.logVerboseAlways(TAG, strings[5] + v.details.getName() + strings[6]);
            v.metrics.set(key, value);
            if (UploadRecord.alternateFlow) break;
        }
        bumpVersion();
        if (reporter != null) this.reporter.invoke(strings[7], this.getVersion(), key, value);
    }

    /**
     * Only the timestamp changes, and the current map and list are passed on; for example, 9
     * becomes 10. Callers already hold the lock, which is re-entrant.
     */
    private synchronized void bumpVersion() {
        snapshot = new ExperimentStateSnapshot(snapshot.getVariantsById(), snapshot.getVariants(), snapshot.getTimestamp() + 1);
    }

    protected synchronized void apply(Map<Long, Variant> variants, List<Variant> variantList) {
        // A null argument falls back to the current snapshot's map or list, so apply(null, null)
        // in the primary process just re-stamps and saves the current state.
        if (variants == null) {
            variants = snapshot.getVariantsById();
        }
        if (variantList == null) {
            variantList = snapshot.getVariants();
        }
        // Outside the primary process the local snapshot is left alone: the state is serialized
        // with timestamp -1 and passed to applyRemote, and on a JSON failure it is logged,
        // reported and nothing is applied.
        if (!context.getProcess().isPrimary()) {
            try {
                applyRemote(JsonUtils.toObjectMap(new ExperimentStateSnapshot(variants, variantList, -1).toJson()));
            } catch (JSONException err) {
                Logger.logWarning(TAG, strings[18]);
                context.getErrorReporter().report(StoreType.JSON, err);
            }
            return;
        }
        // In the primary process the new timestamp is always one past the current one, whatever
        // the incoming state carried.
        long timestamp = snapshot.getTimestamp() + 1;
        snapshot = new ExperimentStateSnapshot(variants, variantList, timestamp);
        if (context.getProcess().isPrimary()) {
            settings.saveSoon();
        }
    }

	/**
	 * In the primary process the map is parsed back into a snapshot and passed to apply, whose
	 * primary branch stores it. Otherwise, or after a JSON failure while alternateFlow is set, the
	 * map goes to fallback under the name at strings[19].
	 */
	private synchronized void applyRemote(Map<Object, Object> state) {
        if (context.getProcess().isPrimary()) {
            try {
                ExperimentStateSnapshot newState = ExperimentStateSnapshot.fromJson(JsonUtils.toJsonObject(state), context);
                apply(newState.getVariantsById(), newState.getVariants());
                return;
            } catch (JSONException err) {
                Logger.logWarning(TAG, strings[20]);
                context.getErrorReporter().report(StoreType.JSON, err);
                if (!UploadRecord.alternateFlow) return;
            }
        }
        if (fallback != null) this.fallback.invoke(strings[19], state);
    }

    static {
        // Runs once at class load and fills all 21 slots. serialVersionUID is the step counter and
        // decodeIdx the slot: starting from -1, the default branch writes slot 0, and each case
        // writes its slot and moves both on by one until case 19 writes slot 20 and leaves the
        // loop.
        String[] decoded = new String[21];
        int serialVersionUID = -1;
        String constant = "";
        int decodeIdx = 0;
        decodeLoop:
        for (; ; ) {
            char[] chars = constant.toCharArray();
            int length = chars.length;
            int position = 0;
            // Each character is rewritten with a value chosen by its position modulo 5, so the
            // pattern repeats every five characters.
            while (length > position) {
                char current = chars[position];
                switch (position % 5) {
                    case 0:
                        current = (char) (current ^ 52);
                        break;
                    case 1:
                        current = (char) (current ^ 15);
                        break;
                    case 2:
                        current = (char) (current ^ 119);
                        break;
                    case 3:
                        current = (char) (current ^ 62);
                        break;
                    default:
                        current = (char) (current ^ 25);
                        break;
                }
                chars[position] = current;
                ++position;
            }
            constant = new String(chars).intern();
            switch (serialVersionUID) {
                case 0:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 1;
                    decodeIdx = 2;
                    break;
                case 1:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 2;
                    decodeIdx = 3;
                    break;
                case 2:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 3;
                    decodeIdx = 4;
                    break;
                case 3:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 4;
                    decodeIdx = 5;
                    break;
                case 4:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 5;
                    decodeIdx = 6;
                    break;
                case 5:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 6;
                    decodeIdx = 7;
                    break;
                case 6:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 7;
                    decodeIdx = 8;
                    break;
                case 7:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 8;
                    decodeIdx = 9;
                    break;
                case 8:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 9;
                    decodeIdx = 10;
                    break;
                case 9:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 10;
                    decodeIdx = 11;
                    break;
                case 10:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 11;
                    decodeIdx = 12;
                    break;
                case 11:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 12;
                    decodeIdx = 13;
                    break;
                case 12:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 13;
                    decodeIdx = 14;
                    break;
                case 13:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 14;
                    decodeIdx = 15;
                    break;
                case 14:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 15;
                    decodeIdx = 16;
                    break;
                case 15:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 16;
                    decodeIdx = 17;
                    break;
                case 16:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 17;
                    decodeIdx = 18;
                    break;
                case 17:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 18;
                    decodeIdx = 19;
                    break;
                case 18:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 19;
                    decodeIdx = 20;
                    break;
                case 19:
                    decoded[decodeIdx] = constant;
                    break decodeLoop;
                default:
                    decoded[decodeIdx] = constant;
                    constant = "";
                    serialVersionUID = 0;
                    decodeIdx = 1;
                    break;
            }
        }
        strings = decoded;
    }
}
