/*
 * Coordinates visual changes. It owns the property registry and the view binder, registers every
 * built-in property binding, and keeps three maps of root trackers, keyed by activity, by weak
 * ViewRef and by arbitrary owner object. Lifecycle, sync and experiment listeners feed events in,
 * and most of the work is posted to the event bus. Thread and activity checks guard the methods
 * that read or create trackers. Each tracker's descriptor list is built once per key from a
 * NodeCache node and cached beside it.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisualChangeManager {
    /**
     * Filled once in the static block from decode results. Index 1 keys activity root nodes, 5
     * keys view root nodes and 0 keys object root nodes; 2 and 4 are keys read from the variants
     * JSON, and 3 is a log message.
     */
    private static final String[] lookupStrings;
    final static String tag;
    /**
     * When false, every activity is tracked; when true, only the activities DeviceUtils reports as
     * explicitly enabled are tracked.
     */
    final boolean filterActivities;

    static {
        // Runs once at class load, so the strings are ready before any instance reads them.
        String[] strings = new String[6];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        lookupStrings = strings;
        tag = VisualChangeManager.class.getSimpleName();
    }

    // Reverses the XOR mask applied to the stored strings
    private static String decode(String value) {
        // Each character is XORed with a mask chosen by its index modulo five, so the mask pattern
        // repeats every five characters. Because XOR is its own inverse, applying it twice returns
        // the input. The result is interned.
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    private final TrackerMap<Activity> activityTrackers = new TrackerMap<Activity>(true);
    final TrackerMap<Object> objectTrackers = new TrackerMap<Object>(true);
    TrackerMap<ViewRef> viewTrackers = new TrackerMap<ViewRef>(false);
    /**
     * Weak keys: an entry disappears once its object is collected. The value records whether the
     * object's activity passed shouldTrack at the time it was tracked.
     */
    final Map<Object, Boolean> objectActivities = new WeakHashMap<Object, Boolean>();
    /**
     * Source of the version numbers handed to node updates, and to each variants update as its
     * hierarchy version.
     */
    SessionClock sessionClock = SessionClock.start();

    final ExperimentManager experimentManager;
    private ViewRegistry hooks;
    ConfigUpdater configUpdater;
    AppEnvironment appContext;

    final EventBus dispatcher;

    final ActivityMonitor activityMonitor;
    final ViewBinder viewBinder;

    final private Registry sessionManagerHolder;

    private static void initializeSdk(ViewRegistry viewRegistry, AppEnvironment appContext)
    {
        Resources resources = appContext.getResources();
        ResourceBindings.register(viewRegistry, resources);
        StyleBindings.register(viewRegistry, resources, appContext);
        TextBindings.register(viewRegistry);
        ColorBindings.register(viewRegistry);
        SizeBindings.register(viewRegistry);
        BackgroundBindings.register(viewRegistry);
        VisibilityBindings.register(viewRegistry);
        LayoutBindings.register(viewRegistry);
        PaddingBindings.register(viewRegistry);
        MarginBindings.register(viewRegistry);
        AlphaBindings.register(viewRegistry);
        ImageViewBindings.bindDrawable(viewRegistry, appContext);
    }

    public VisualChangeManager(ClassLoader classLoader, LifecycleListener activityLifecycleListener, ServerSync sync,
                        ApptimizeContext appState, ExperimentManager experimentManager, EventBus eventBus, AppEnvironment appScope,
                        boolean filterActivities) {
        int mode = EventBus.mode;
        dispatcher = eventBus;
        this.appContext = appScope;
        this.experimentManager = experimentManager;

        this.configUpdater = new ConfigUpdater(eventBus, appState);
        configUpdater.addListener(new ConfigUpdateListener(this, null));

        // The registry is created before the binder, which receives it. The registry gets the
        // binder as its handler before initializeSdk fills it with bindings.
        this.hooks = new ViewRegistry();
        sessionManagerHolder = new Registry(this);
        viewBinder = new ViewBinder(classLoader, hooks, eventBus, sessionManagerHolder, appState);
        this.filterActivities = filterActivities;

        hooks.setHandler(viewBinder);

        initializeSdk(hooks, appScope);

        activityMonitor = new ActivityMonitor(this, sync, appState.getConfig(), eventBus);

        // Each optional collaborator may be null, in which case its listener is simply not
        // attached.
        if (activityLifecycleListener != null)
            activityLifecycleListener.addListener(new ActivityLifecycleHandler(this, null));

        if (sync != null)
            sync.setEventHandler(new SyncHandler(this, null));

        appScope.register(activityMonitor);

        // A refresh is posted only when experiment state already exists at construction; later
        // changes arrive through the experiment listener added next.
        if(experimentManager.getExperimentState() != null) {
            postRefresh(false);
        }

        experimentManager.addItemListener(new ExperimentHandler(this, null));

        // The hook-based lifecycle and view-binding listeners are attached only when HookManager
        // reports ready at construction.
        if (HookManager.isReady()) {
            if (activityLifecycleListener != null) {
                activityLifecycleListener.addListener(new HookLifecycleHandler(this, null));
            }
            viewBinder.getViewTracker().addListener(new ViewBindingListener(this));
        }

        if (mode != 0) {
            Logger.counter++;
        }
    }

    private void postRefresh(final boolean force)
    {
        dispatcher.post(new RefreshTask(this, force));
    }

    public JSONArray getViewsJson(Activity activity)
    {
        int mode = EventBus.mode;
        // The bus checks the activity and the thread first; an activity that fails shouldTrack
        // yields an empty array.
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        JSONArray viewsJson = new JSONArray();
        if (shouldTrack(activity))
        {
            ViewNode activityJson = getOrCreateActivityTracker(activity);
            viewsJson.put(activityJson.toJson());
            // The activity's own tracker comes first, then the view root trackers; with a non-zero
            // EventBus.mode only the first view tracker is added.
            for(ViewNode node: viewTrackers.allTrackers())
            {
                viewsJson.put(node.toJson());
                if (mode != 0) {
                    break;
                }
            }
        }
        return viewsJson;
    }

    final ViewNode getOrCreateActivityTracker(Activity activity) {
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        // Created on first request and stored, so later calls return the same node while the map
        // holds it.
        ViewNode tracker = activityTrackers.getTracker(activity);
        if (tracker == null) {
            tracker = ViewNode.forActivity(activity, sessionClock, viewBinder);
            activityTrackers.putTracker(activity, tracker);
        }
        return tracker;
    }

    ViewNode getOrCreateViewTracker(Activity activity, ViewRef viewRef, final View rootView) {
        dispatcher.verifyThread();

        ViewNode tracker = viewTrackers.getTracker(viewRef);
        if (tracker == null) {
            tracker = ViewNode.forView(viewRef, activity, rootView, sessionClock, viewBinder);
            viewTrackers.putTracker(viewRef, tracker);
        }
        return tracker;
    }

    ViewNode getOrCreateObjectTracker(Object owner, final View rootView,
                                             final Integer hierarchyVersion) {
        dispatcher.verifyThread();

        ViewNode tracker = objectTrackers.getTracker(owner);
        if (tracker == null) {
            tracker = ViewNode.forObject(owner, rootView, hierarchyVersion, sessionClock, viewBinder);
            objectTrackers.putTracker(owner, tracker);
        }
        return tracker;
    }

    final List<NodeDescriptor> getActivityNodes(Activity activity) {
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        // Cached per activity; the first call builds a RootComponentList around a NodeCache node
        // for the activity's class.
        List<NodeDescriptor> result = activityTrackers.getNodes(activity);
        if (result != null) {
            return result;
        }

        NodeDescriptor node = NodeCache.getNode(
                lookupStrings[1], activity.getClass(), null);
        result = new RootComponentList(this, node);
        activityTrackers.putNodes(activity, result);
        return result;
    }

    List<NodeDescriptor> getViewNodes(Activity activity, ViewRef ref) {
        dispatcher.verifyThread();

        List<NodeDescriptor> result = viewTrackers.getNodes(ref);
        if (result != null) {
            return result;
        }

        // Requires the ref to still hold its view, because its class is read directly.
        NodeDescriptor node = NodeCache.getNode(
                lookupStrings[5], ref.get().getClass(), activity.getClass());
        result = new RootComponentList(this, node);
        viewTrackers.putNodes(ref, result);
        return result;
    }

    List<NodeDescriptor> getObjectNodes(Object obj, Integer hierarchyVersion) {
        dispatcher.verifyThread();

        List<NodeDescriptor> result = objectTrackers.getNodes(obj);
        if (result != null) {
            return result;
        }

        // Object roots pass their hierarchy version to NodeCache, unlike activity and view roots.
        NodeDescriptor node = NodeCache.getNode(
                lookupStrings[0], obj.getClass(), null, hierarchyVersion);
        result = new RootComponentList(this, node);
        objectTrackers.putNodes(obj, result);
        return result;
    }

    public List<Object> getTrackedObjects()
    {
        int mode = EventBus.mode;
        List<Object> objects = new ArrayList<Object>();
        Iterator<ViewRef> viewIter = viewTrackers.keys().iterator();
        while (viewIter.hasNext())
        {
            ViewRef ref = viewIter.next();
            // A ref whose view was collected adds null to the list; a non-zero EventBus.mode stops
            // after the first entry.
            objects.add(ref.get());
            if (mode != 0) {
                break;
            }
        }
        return objects;
    }

    final List<ViewNode> getAllTrackers() {
        // Order: activity trackers, then view trackers, then object trackers.
        List<ViewNode> result = new ArrayList<ViewNode>();
        result.addAll(activityTrackers.allTrackers());
        result.addAll(viewTrackers.allTrackers());
        result.addAll(objectTrackers.allTrackers());
        return result;
    }

    final void refreshAll(){
        // Unlike scheduleRefresh, this checks bus state and posts a forced refresh at once rather
        // than later.
        dispatcher.verifyState();
        postRefresh(true);
    }

    final void scheduleRefresh() {
        dispatcher.postLater(new ScheduledRefreshTask(this));
    }

    void handleVariantsUpdate(Activity activity, JSONObject experiments)
    {
        dispatcher.verifyActivity(activity);
        dispatcher.verifyThread();

        // optString tolerates a missing key, so the debug events are always set, even when reading
        // the bindings below fails.
        String eventsDebug = experiments.optString(lookupStrings[2]);
        activityMonitor.setDebugEvents(eventsDebug);

        try {
            // getJSONArray throws when the key is missing or is not an array. That error is
            // logged, no style update runs, and the monitor is still refreshed.
            JSONArray bindings = experiments.getJSONArray(lookupStrings[4]);
            final List<BuildInfo> styleResolution =
                BuildInfo.fromJsonArray(bindings);
            // Each variants update takes a new hierarchy version, which is passed with the
            // resolved build info to the StyleUpdateTask.
            final Integer hierarchyVersion = sessionClock.nextVersion();
            appContext.resolve(styleResolution, new StyleUpdateTask(this, hierarchyVersion, styleResolution));
        } catch (JSONException e) {
            Logger.logInfoAlwaysWithError(
                tag, lookupStrings[3], e);
        }

        activityMonitor.refresh();
    }

    void forwardMessage(JSONObject object) {
        activityMonitor.handleMessage(object);
    }


    void attachListeners(ViewNode viewTracker, final View view) {
        dispatcher.verifyThread();

        // Each call adds a new pair of layout and scroll listeners, so attaching twice to one tree
        // makes it listen twice.
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            vto.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        // A null tracker is allowed; the listeners are still attached and the monitor is still
        // refreshed.
        if (viewTracker != null) {
            viewTracker.update(sessionClock);
        }

        activityMonitor.refresh();
    }

    final void refreshMonitor() {
        activityMonitor.refresh();
    }

    void onActivityStarted(Activity activity) {
        // The activity is registered with the bus synchronously, before the started task is
        // posted.
        dispatcher.registerActivity(activity);

        dispatcher.post(new ActivityStartedTask(this));
    }

    final void removeActivityNodes(Activity el) {
        // A no-op when the activity never had nodes built; otherwise its nodes are removed from
        // the experiment manager.
        List<NodeDescriptor> nodes = activityTrackers.getNodes(el);
        if (nodes != null) {
            experimentManager.removeNodes(nodes);
        }
    }

    void onActivityDestroyed(final Activity activity) {
        dispatcher.releaseActivity(activity);
    }

    void trackObjectActivity(Object object, Activity activity) {
        // The tracking decision is stored now, from the activity's filter result at this moment.
        objectActivities.put(object, shouldTrack(activity));
    }

    void onObjectIgnored(Object object)
    {
        List<NodeDescriptor> nodes = objectTrackers.getNodes(object);
        if(nodes != null) {
            experimentManager.ignoreNodes(nodes);
        }
    }

    final void onObjectBound(Object object, View rootView, Integer hierarchyVersion)
    {
        // Posted later, unlike onViewBound, which posts at once.
        dispatcher.postLater(new ObjectBoundTask(this, object, rootView, hierarchyVersion));
    }

    void onObjectDestroyed(Object object)
    {
        List<NodeDescriptor> nodes = objectTrackers.getNodes(object);
        if(nodes != null) {
            experimentManager.removeNodes(nodes);
        }
    }

    void onViewBound(ViewRef viewRef, View rootView)
    {
        dispatcher.post(new ViewBoundTask(this, viewRef, rootView));
    }

    void onViewRemoved(ViewRef viewRef)
    {
        // Node removal happens immediately on the calling thread; dropping the tracker itself is
        // posted as a ViewRemovedTask.
        List<NodeDescriptor> nodes = viewTrackers.getNodes(viewRef);
        if (nodes != null) {
            experimentManager.removeNodes(nodes);
        }
        dispatcher.post(new ViewRemovedTask(this, viewRef));
    }

    final boolean shouldTrack(Activity activity) {
        return !this.filterActivities || DeviceUtils.isExplicitlyEnabled(activity);
    }
}
