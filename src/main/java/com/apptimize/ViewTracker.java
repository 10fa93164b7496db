/*
 * Tracks one Android view, held weakly, as a node in a tree of bindings whose children a
 * ViewBinder builds for each supported child of a ViewGroup. The parent config's match state is
 * matched against this node's descriptor to give this node's state. Applying that state records
 * selector events, stores triggers, posts an update and has the children recompute. Stored
 * property overrides are written to the view only where its value differs, with updating set so
 * bindMethod calls meanwhile are ignored. describe serializes geometry, properties and children to
 * JSON for the subtree.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements BaseBinding {

    static final String TAG = ViewTracker.class.getSimpleName();


    /**
     * Decoded once at class load; each of the entries is read at exactly one place below, as a log
     * text, JSON key or trigger type.
     */
    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };


    /**
     * Receives selector events and trigger payloads.
     */
    private final Registry eventSink;
    /**
     * Event bus used for the before-describe and before-apply hooks and for posting override and
     * update tasks.
     */
    private final EventBus dispatcher;
    final ViewRegistry viewDescriber;
    private final WeakReference<View> viewRef;
    private final ViewBinder nodeFactory;
    /**
     * Rebuilt from the live view by refresh and refreshChildren; holds one binding per supported
     * child, in child order.
     */
    private List<BaseBinding> children;

    MatchState snapshot;
    BindingCallback viewConfig;
    /**
     * Once freeze sets it, attach keeps the config and index, and updateIfNeeded acts only when
     * deep is true.
     */
    private boolean frozen = false;
    private Integer revision = null;
    private Integer index;

    /**
     * Replaced on each applied state; read by the open and close trigger dispatchers.
     */
    private List<Trigger> triggers = new ArrayList<Trigger>();
    /**
     * True while applyOverrides writes to the view; bindMethod returns early while it is set.
     */
    boolean updating = false;

    /**
     * Current overridden values
     */
    Map<ViewProperty<?, ?, ?>, Object> overrides;

    /**
     * Properties currently being bound; guards bindMethod against re-entry.
     */
    private Set<ViewProperty<?, ?, ?>> pending = new HashSet<>();

    public ViewTracker(final View view, final BindingCallback viewConfig,
                       final Integer index,
                       final ViewBinder nodeFactory) {
        // Held weakly, so most methods that need the view check for null first and fall back to an
        // empty result.
        this.viewRef = new WeakReference<>(view);
        this.viewConfig = viewConfig;
        this.index = index;
        this.overrides = new HashMap<>();
        this.nodeFactory = nodeFactory;
        this.viewDescriber = nodeFactory.getSettings();
        this.dispatcher = nodeFactory.getEvents();
        this.eventSink = nodeFactory.getRegistry();
        this.children = new ArrayList<>();
        // Starting empty lets applySnapshot return early until some match appears.
        this.snapshot = MatchState.empty();
    }

    // XOR-decodes a stored string with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void refresh() {
        // The new state reaches the current children before the list is replaced with fresh
        // bindings.
        updateSnapshot();
        this.children = collectChildren();
    }

    @Override
    public void update() {
        // Children are rebuilt first so each update below reaches the current child views; this
        // node's overrides are re-applied last, after its subtree.
        refreshChildren();
        for (final BaseBinding child : this.children) {
            child.update();
        }
        resetOverrides();
    }

    @Override
    public void attach(final BindingCallback viewConfig, final Integer index) {
        // A frozen node keeps its config and index but still recomputes its state below.
        if (!frozen) {
            this.viewConfig = viewConfig;
            this.index = index;
        }

        updateSnapshot();
    }
    @Override
    public void freeze() {
        frozen = true;
    }

    private MatchState buildSnapshot() {
        // A collected view yields an empty state, which applySnapshot treats as no change when the
        // old state is empty too.
        final View view = this.viewRef.get();
        if (view == null) {
            return MatchState.empty();
        }

        // Matching uses the parent config's state, this node's descriptor, and a ResolverView
        // given the view and the current overrides.
        MatchState selectors = this.viewConfig.getSnapshot().match(this.describeNode(view),
                new ResolverView(viewDescriber, view, this.overrides));
        return selectors;
    }

    @Override
    public void updateSnapshot() {
        applySnapshot(buildSnapshot());
    }

    private void applySnapshot(final MatchState selectors) {
        // Only when both old and new states are empty is nothing done; any match on either side
        // runs the whole sequence, including posting an update.
        if (this.snapshot.isEmpty() && selectors.isEmpty()) {
            return;
        }

        DebugLogger.logValue(strings[10] + this.index + strings[9] + this.snapshot.getMatches().size(), this.viewRef.get());

        // Stored before the children are told to recompute, so a child matching against this node
        // through getSnapshot sees the new state.
        this.snapshot = selectors;

        for (final BaseBinding child : this.children) {
            child.updateSnapshot();
        }

        for (final SelectorMatch selector : this.snapshot.getMatches()) {
            DebugLogger.logField(strings[8], selector);
            // Events are recorded on every apply with no check for repeats, so applying the same
            // state twice records them twice.
            this.eventSink.record(selector.getEvent());
        }
        this.triggers = this.snapshot.getTriggers();

        // Posts an UpdateTask through the event bus; skipped when the view has been collected.
        scheduleUpdate();

        this.revision = selectors.getRevision();
    }


    /**
     * Describes this view and its children as JSON.
     */
    @Override
    public JSONObject describe() throws JSONException {
        return toJson();
    }

    /**
     * Binds each supported child with its position in the parent as index, so skipped children
     * leave gaps: with children 0, 1, 2 and child 1 unsupported, the indexes are 0 and 2. A view
     * that is not a ViewGroup, or has been collected, gives an empty list.
     */
    protected List<BaseBinding> collectChildren() {
        final List<BaseBinding> returnChildren = new ArrayList<BaseBinding>();
        final View localView = viewRef.get();
        if (localView == null) {
            return returnChildren;
        }

        if (localView instanceof ViewGroup) {
            ViewGroup localViewGroup = (ViewGroup) localView;
            final int numChildren = localViewGroup.getChildCount();

            for (int i = 0; i < numChildren; i++) {
                if (!nodeFactory.isSupported(localViewGroup.getChildAt(i))) {
                    continue;
                }
                final BaseBinding child = nodeFactory.bind(localViewGroup.getChildAt(i), this, Integer.valueOf(i));

                returnChildren.add(child);
            }
        }
        return returnChildren;
    }

    @Override
    public void refreshChildren() {
        final List<BaseBinding> oldChildren = this.children;
        this.children = collectChildren();

        // Filled with the new subtree, recursively, so each old binding can be checked against it
        // using the bindings' own equality.
        final Set<BindingCallback> descendant = new HashSet<BindingCallback>();
        this.collectDescendants(descendant);

        // Old children that are no longer descendants re-apply their overrides
        for (final BaseBinding child : oldChildren) {
            child.updateIfNeeded(false, descendant);
        }
    }

    @Override
    public void collectDescendants(final Set<BindingCallback> descendant) {
        for (final BaseBinding child : this.children) {
            // Adds the whole subtree below this node, depth first, but not this node itself.
            descendant.add(child);
            child.collectDescendants(descendant);
        }
    }


    private JSONObject toJson() throws JSONException {
        // The hook runs even when the view has been collected and an empty object comes back.
        this.dispatcher.beforeDescribe();

        final View localView = this.viewRef.get();
        if (localView == null) {
            return new JSONObject();
        }

        final JSONObject viewDetails = buildAttributes(localView);
        final JSONArray viewCustomProps = viewDescriber.collect(localView);

        // Must follow collect, since it fills a further key in each property entry that collect
        // produced.
        applyServerValues(localView, viewCustomProps);

        // An empty property list is only logged; the node is still described with its children.
        if (viewCustomProps.length() == 0) {
            Logger.logVerboseAlways(
                    TAG,
                    strings[1] + localView.getClass().getName());
        }

        // Now the children
        final JSONArray childArray = new JSONArray();
        // Children are described recursively in child order, so the output follows the binding
        // tree and omits unsupported views.
        for (final BindingCallback child : children) {
            final JSONObject childObject = child.describe();
            childArray.put(childObject);
        }
        viewDetails.put(strings[2], childArray);
        viewDetails.put(strings[0], viewCustomProps);

        return viewDetails;
    }

    /**
     * For each collected entry, looks up the matching property and stores the override value if
     * one is kept, or else repeats the value under the collected-value key; org.json's get throws
     * JSONException when that key is absent.
     */
    private void applyServerValues(final View localView, final JSONArray viewCustomProps) throws JSONException {
        for (int i = 0; i < viewCustomProps.length(); i++) {
            final JSONObject propertyJson = viewCustomProps.getJSONObject(i);
            final ViewProperty<View, Object, Object> property = (ViewProperty<View, Object, Object>) this.viewDescriber.find(localView,
                    propertyJson.getString(strings[6]));

            Object originalValue;

            if (this.overrides.containsKey(property)) {
                originalValue = this.overrides.get(property);
            } else {
                originalValue = propertyJson.get(strings[5]);
            }

            propertyJson.put(strings[7], originalValue);
        }
    }

    @Override
    public MatchState getSnapshot() {
        return this.snapshot;
    }

    @Override
    public List<NodeDescriptor> describeTrackers() {
        final View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }

        // The parent's list with this node's descriptor appended last; a collected view gives an
        // empty list even when ancestors exist.
        List<NodeDescriptor> res = this.viewConfig.describeTrackers();
        res.add(describeNode(view));

        return res;
    }


    protected NodeDescriptor describeNode(final View view) {
        return NodeDescriptorFactory.create(view.getClass(), strings[23], this.index);
    }


    private JSONObject buildAttributes(final View view) throws JSONException {
        final Point winLoc = ViewUtils.getLocationInWindow(view);
        final JSONObject viewDetails = new JSONObject();
        viewDetails.put(strings[15], view.getLeft() + winLoc.x);
        viewDetails.put(strings[18], view.getClass().getName());
        // Building this entry walks up through the parent configs via describeTrackers.
        viewDetails.put(strings[20], NodeDescriptor.toJson(this.describeTrackers()));
        viewDetails.put(strings[14], describeInteractions(view));
        viewDetails.put(strings[13], createDetails(view));
        viewDetails.put(strings[21], view.getWidth());
        viewDetails.put(strings[17], view.getTop() + winLoc.y);
        viewDetails.put(strings[12], view.getHeight());
        viewDetails.put(strings[16], ViewUtils.summarize(view));

        // Restrict to API level 18
        if (Build.VERSION.SDK_INT >= 18 && view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            viewDetails.put(strings[19], ViewClipUtil.isClipChildren(vg));
        }

        return viewDetails;
    }

    private JSONObject createDetails(final View view) throws JSONException {
        return new ViewDetails(this, view);
    }

    protected JSONArray describeInteractions(final View view) {
        final JSONArray result = new JSONArray();
        // Only clickability is reported; a non-clickable view gets an empty array.
        if (view.isClickable()) {
            result.put(strings[22]);
        }

        return result;
    }

    @Override
    public void updateIfNeeded(final boolean deep, final Set<BindingCallback> loadMatches) {

        // A frozen node is only refreshed when forced.
        if (this.frozen && !deep) {
            return;
        }

        // Nodes absent from the set re-apply their overrides, present ones leave the view alone;
        // either way children are visited with deep false, so frozen children are skipped.
        if (!loadMatches.contains(this)) {
            resetOverrides();
        }
        // Dig down and tell everything to update as well.

        for (final BindingCallback child : this.children) {
            child.updateIfNeeded(false, loadMatches);
        }

    }

    /**
     * Re-applies all overrides without excluding any property.
     */
    void resetOverrides() {
        applyOverrides(Collections.<ViewProperty> emptySet());
    }

    // Applies the stored overrides to the view, skipping the excluded properties.
    private void applyOverrides(final Collection<ViewProperty> excludedProps) {
        // The hook runs before the null check, so it fires even for a collected view.
        this.dispatcher.beforeApply();
        final View localView = viewRef.get();
        if (localView == null) {
            return;
        }

        // The earlier flag is restored in finally instead of cleared, so a nested call keeps the
        // outer call's setting.
        boolean lastUpdating = this.updating;
        this.updating = true;
        try {
            if (!this.overrides.isEmpty()) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> override : this.overrides.entrySet()) {
                    @SuppressWarnings("unchecked")
                    ViewProperty<View, Object, ?> castProp = (ViewProperty<View, Object, ?>) override.getKey();


                    if (excludedProps.contains(castProp)) {
                        continue;
                    }
                    // If reading or comparing fails, this stays false and the override is written
                    // anyway.
                    boolean dictMatch = false;
                    try {
                        dictMatch = JsonUtils.jsonEquals(castProp.getValue(localView), override.getValue());
                    } catch (ConfigException e) {
                        Logger.logWarningWithError(TAG, strings[4] + castProp.getName(), e);
                    } catch (JSONException e) {
                        Logger.logWarningWithError(TAG, strings[3] + castProp.getName(), e);
                    }
                    // Writing only on mismatch leaves views that already show the override value
                    // untouched.
                    if (!dictMatch) {
                        castProp.setValue(localView, override.getValue());
                    }
                }
            }
        } finally {
            this.updating = lastUpdating;
        }
    }

    private void scheduleOverride(final ViewProperty<?, ?, ?> prop) {
        // Off the main thread this throws, and the exception escapes bindMethod after its finally
        // has cleared pending.
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException(strings[11]);
        }

        // Only properties that have a stored override are posted.
        if (!this.overrides.containsKey(prop)) {
            return;
        }

        final View localView = viewRef.get();
        if (localView == null) {
            return;
        }

        // Posted through the event bus as an OverrideTask instead of being written to the view
        // here.
        this.dispatcher.post(new OverrideTask(this, prop, localView));
    }

    private void scheduleUpdate() {
        final View localView = this.viewRef.get();
        if (localView == null) {
            return;
        }

        this.dispatcher.postForView(localView, new UpdateTask(this, localView));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindMethod(final ViewProperty prop, final Method method) {
        // Ignored while overrides are being written or while this property is already being bound,
        // so a bind that triggers itself stops after one level.
        if (this.updating || this.pending.contains(prop)) {
            return;
        }
        try {
            // Added inside try so finally always removes it, even when scheduleOverride throws.
            this.pending.add(prop);


            if (Config.traceBindings) {
                BindingTracer.trace(prop, method);
            }

            scheduleOverride(prop);
            // schedule an update for new overrides
            updateSnapshot();

        } finally {
            this.pending.remove(prop);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }


    @Override
    public void dispatchOpenTriggers() {
        // Only triggers whose type equals the open type are recorded; the list comes from the last
        // applied state and starts empty.
        for (final Trigger trigger : this.triggers) {
            if (trigger.getType().equals(strings[24])) {
                this.eventSink.record(trigger.getPayload());
            }
        }
    }

    @Override
    public void dispatchCloseTriggers() {
        for (final Trigger trigger : this.triggers) {
            // Same filter as the open dispatcher, using the close type.
            if (trigger.getType().equals(strings[25])) {
                this.eventSink.record(trigger.getPayload());
            }
        }
    }

}
