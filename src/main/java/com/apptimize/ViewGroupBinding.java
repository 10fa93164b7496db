/*
 * Binds a container's supported children through the shared binder, with this binding as their
 * parent, after sorting them by position.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Binding of a recycling container: a child's index is its place on screen (top, then left), not its child order. */
class ViewGroupBinding extends ViewTracker {
    private final ViewBinder binder;

    ViewGroupBinding(ViewGroup view, BindingCallback parent, Integer index, ViewBinder binder) {
        super(view, parent, index, binder);
        this.binder = binder;
    }

    @Override
    protected List<BaseBinding> collectChildren() {
        List<BaseBinding> result = new ArrayList<BaseBinding>();
        // Returns an empty list when the view has been collected or is not a ViewGroup.
        View view = getViewRef().get();
        if (!(view instanceof ViewGroup)) {
            return result;
        }
        ViewGroup group = (ViewGroup) view;
        List<View> shown = new ArrayList<View>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Unsupported children are skipped and take no index, so indexes run from 0 to n-1
            // over the supported ones only.
            if (binder.isSupported(group.getChildAt(i))) {
                shown.add(group.getChildAt(i));
            }
        }
        Collections.sort(shown, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                // Example: children at (top 0, left 100), (top 50, left 0) and (top 0, left 0) get
                // indexes 1, 2 and 0.
                return a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft();
            }
        });
        for (int i = 0; i < shown.size(); i++) {
            result.add(binder.bind(shown.get(i), this, i));
        }
        return result;
    }
}
