/*
 * Holds the binding tree for one tracked root. The root view is held weakly, and the descriptor
 * list comes from the registry's tracker. The first update binds the root and attaches the
 * binder's attach and focus watchers; later updates post a NodeUpdateTask instead of binding
 * again. The matched state is cached against the registry's current state object and is recomputed
 * only when that object changes. toJson walks every binding under the root for the editor.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Root of the binding tree of an activity, a root view or a view-owning object. */
class ViewNode implements BindingCallback {
    /**
     * Null when the owner is a ViewRef, which the JSON then writes as null.
     */
    private final String ownerName;
    private final WeakReference<View> root;
    private final List<NodeDescriptor> nodes;
    private final ViewBinder binder;
    private final Integer index;
    /**
     * True only for object roots, which bind through bindSwitchable with the hierarchy version as
     * their index.
     */
    private final boolean switchable;
    private BaseBinding binding;
    /**
     * The registry state the cached snapshot was computed from; it is compared by identity, not by
     * equals.
     */
    private MatchState matchedFrom;
    private MatchState snapshot = MatchState.empty();
    /**
     * The clock value of the last update call that found the root alive; null before that.
     */
    private Integer version;

    private ViewNode(Object owner, View root, List<NodeDescriptor> nodes, ViewBinder binder, Integer index,
                     boolean switchable) {
        this.ownerName = owner instanceof ViewRef ? null : owner.getClass().getName();
        this.root = new WeakReference<View>(root);
        this.nodes = nodes;
        this.binder = binder;
        this.index = index;
        this.switchable = switchable;
    }

    static ViewNode forActivity(Activity activity, SessionClock clock, ViewBinder binder) {
        List<NodeDescriptor> nodes = binder.getRegistry().tracker.getActivityNodes(activity);
        return new ViewNode(activity, activity.getWindow().getDecorView(), nodes, binder, null, false);
    }

    static ViewNode forView(ViewRef ref, Activity activity, View view, SessionClock clock, ViewBinder binder) {
        List<NodeDescriptor> nodes = binder.getRegistry().tracker.getViewNodes(activity, ref);
        return new ViewNode(ref, view, nodes, binder, null, false);
    }

    static ViewNode forObject(Object object, View view, Integer hierarchyVersion, SessionClock clock, ViewBinder binder) {
        List<NodeDescriptor> nodes = binder.getRegistry().tracker.getObjectNodes(object, hierarchyVersion);
        return new ViewNode(object, view, nodes, binder, hierarchyVersion, true);
    }

    /** The changes' state matched along this root's descriptors. */
    @Override
    public synchronized MatchState getSnapshot() {
        MatchState state = binder.getRegistry().getState();
        // This is an identity check, so a new state object forces a rematch even when its content
        // is equal.
        if (state != matchedFrom) {
            MatchState matched = state;
            for (NodeDescriptor node : nodes) {
                // Folds the state through the descriptors in order. An ignored descriptor resets
                // the state to empty, and matching resumes from empty for the descriptors after
                // it.
                matched = binder.getRegistry().tracker.experimentManager.isIgnored(node) ? MatchState.empty()
                        : matched.match(node, new NullValueProvider());
            }
            matchedFrom = state;
            snapshot = matched;
        }
        return snapshot;
    }

    @Override
    public List<NodeDescriptor> describeTrackers() {
        // Returns a copy, so callers cannot change this root's descriptor list.
        return new ArrayList<NodeDescriptor>(nodes);
    }

    @Override
    public JSONObject describe() {
        return toJson();
    }

    @Override
    public void updateIfNeeded(boolean deep, Set<BindingCallback> loadMatches) {
        if (binding != null) {
            binding.updateIfNeeded(deep, loadMatches);
        }
    }

    /** Binds the root view the first time; afterwards re-binds its children and re-applies the overrides. */
    void update(SessionClock clock) {
        View view = root.get();
        // A collected root makes the call a no-op and leaves the version unchanged.
        if (view == null) {
            return;
        }
        // Every live update takes a new clock version, whether it binds or posts.
        version = clock.nextVersion();
        if (binding == null) {
            binding = switchable ? binder.bindSwitchable(view, this, index) : binder.bind(view, this, null);
            // The watchers are added only on the first bind, so repeated updates do not register
            // them twice.
            view.addOnAttachStateChangeListener(binder.getViewWatcher());
            if (view.getViewTreeObserver() != null) {
                view.getViewTreeObserver().addOnGlobalFocusChangeListener(binder.getFocusWatcher());
            }
        } else {
            binder.getEvents().post(new NodeUpdateTask(this, binding));
        }
    }

    /** The changes were replaced: the tree matches them again. */
    void refresh() {
        if (binding != null) {
            binding.updateSnapshot();
        }
    }

    /** The root, then every view under it with the path of descriptors that selects it. */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("owner", ownerName == null ? JSONObject.NULL : ownerName);
            json.put("nodes", NodeDescriptor.toJson(nodes));
            json.put("version", version == null ? JSONObject.NULL : version);
            JSONArray views = new JSONArray();
            for (BindingCallback node : getBindings()) {
                JSONObject entry = new JSONObject();
                entry.put("path", NodeDescriptor.toJson(node.describeTrackers()));
                entry.put("view", node.describe());
                views.put(entry);
            }
            json.put("views", views);
        } catch (JSONException e) {
            Logger.logWarningWithError(VisualChangeManager.tag, "cannot describe " + ownerName, e);
        }
        return json;
    }

    List<BindingCallback> getBindings() {
        if (binding == null) {
            return Collections.emptyList();
        }
        // A LinkedHashSet keeps the root first and drops a binding that is reached twice.
        Set<BindingCallback> all = new LinkedHashSet<BindingCallback>();
        all.add(binding);
        binding.collectDescendants(all);
        return new ArrayList<BindingCallback>(all);
    }
}
