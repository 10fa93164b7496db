/*
 * Resolves the fragment library's findFragment and getView by reflection at construction; without
 * the library they stay null and fragment tracking is off. track reports a view that is the root
 * of an unseen fragment to every listener through onViewBound. When that view detaches, track
 * forgets the fragment and sends onObjectRemoved. isTrackable checks a view's class chain for a
 * pager, and getId numbers objects per class.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Views of optional libraries, loaded through the app's class loader: pagers (whose children carry their
 * page position) and fragments (objects that own a view; their views become roots of their own).
 */
class LibraryViewTracker {
    static final String TAG = LibraryViewTracker.class.getSimpleName();
    private static final Set<String> PAGERS = new HashSet<String>(Arrays.asList(
            "androidx.viewpager.widget.ViewPager", "android.support.v4.view.ViewPager"));

    private final Method findFragment;
    private final Method getFragmentView;
    private final List<ObjectLifecycleListener> listeners = new CopyOnWriteArrayList<ObjectLifecycleListener>();
    /**
     * Weak keys let fragments and numbered objects be collected; a fragment stays in this map from
     * the bind of its view until that view detaches.
     */
    private final Map<Object, Boolean> fragments = new WeakHashMap<Object, Boolean>();
    private final Map<Object, Integer> ids = new WeakHashMap<Object, Integer>();
    /**
     * Holds the next index for each class. Its keys are strong and counts are never decreased, so
     * an index is not reused after its object is collected.
     */
    private final Map<Class<?>, Integer> counts = new HashMap<Class<?>, Integer>();

    LibraryViewTracker(ViewBinder binder, ClassLoader loader, ApptimizeContext context) {
        Method find = null;
        Method view = null;
        try {
            // Loaded through the app's loader without initializing the class; a
            // ClassNotFoundException means the app has no fragment library.
            find = Class.forName("androidx.fragment.app.FragmentManager", false, loader)
                    .getMethod("findFragment", View.class);
            view = Class.forName("androidx.fragment.app.Fragment", false, loader).getMethod("getView");
        } catch (ClassNotFoundException e) {
            Logger.logDebug(TAG, "no fragment library");
        } catch (NoSuchMethodException e) {
            // A missing method is reported rather than logged; whatever was found before it is
            // still stored below.
            context.getErrorReporter().report(StoreType.OPTIONAL_FEATURE, e);
        }
        findFragment = find;
        getFragmentView = view;
    }

    void addListener(ObjectLifecycleListener listener) {
        listeners.add(listener);
    }

    /** The index of an object among the objects of its class: 0 for the first seen, then 1, 2... */
    synchronized Integer getId(Object object) {
        Integer id = ids.get(object);
        if (id == null) {
            Integer count = counts.get(object.getClass());
            // Example: the first object of a class gets 0 and sets that class's count to 1, and
            // the next new object gets 1. Asking again for the same object returns its stored
            // index.
            id = count == null ? 0 : count;
            counts.put(object.getClass(), id + 1);
            ids.put(object, id);
        }
        return id;
    }

    static boolean isTrackable(View view) {
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
            // Each superclass is checked too, so subclasses of either pager also count.
            if (PAGERS.contains(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** A view being bound: if it is the view of a fragment, the listeners hear that the fragment's view is bound. */
    void track(View view) {
        // With no library or no listeners there is nothing to report, so the reflective calls are
        // skipped.
        if (findFragment == null || listeners.isEmpty()) {
            return;
        }
        final Object fragment;
        try {
            fragment = findFragment.invoke(null, view);
            // Only the fragment's root view counts, and only once per fragment until that view
            // detaches. Child views also resolve to the fragment, but they are not its getView
            // result.
            if (fragment == null || getFragmentView.invoke(fragment) != view || fragments.containsKey(fragment)) {
                return;
            }
        } catch (Exception e) {
            // Any reflective failure, such as findFragment throwing for a view outside every
            // fragment, skips the view without a report.
            return;
        }
        fragments.put(fragment, Boolean.TRUE);
        for (ObjectLifecycleListener listener : listeners) {
            listener.onViewBound(fragment, view);
        }
        // Added once for each newly seen fragment view. Detaching removes the fragment, so a later
        // bind of its view is reported again.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                fragments.remove(fragment);
                for (ObjectLifecycleListener listener : listeners) {
                    listener.onObjectRemoved(fragment);
                }
            }
        });
    }
}
