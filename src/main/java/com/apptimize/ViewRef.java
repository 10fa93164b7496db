/*
 * Keys root views weakly. Equality holds only while both refs point at the same live view. The
 * hash is the view's identity hash taken at construction, so it stays fixed after the view is
 * collected.
 */
package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;

/** Weak key for a root view that has no activity of its own (a dialog or popup window). */
class ViewRef {
    private final WeakReference<View> view;
    private final int hash;

    ViewRef(View view) {
        this.view = new WeakReference<View>(view);
        this.hash = System.identityHashCode(view);
    }

    View get() {
        return view.get();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ViewRef && ((ViewRef) other).get() == get() && get() != null;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
