/*
 * Registered on a ViewTreeObserver, it refreshes the snapshot of both the view losing focus and
 * the view gaining it.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewTreeObserver;

/** Focus moved: the two views' bindings match again, since selectors may depend on their state. */
class FocusWatcher implements ViewTreeObserver.OnGlobalFocusChangeListener {
    private final ViewBinder binder;

    FocusWatcher(ViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        update(oldFocus);
        update(newFocus);
    }

    private void update(View view) {
        // Either view may be null, as when focus enters or leaves the window, and a view may have
        // no binding; both cases are skipped.
        BaseBinding binding = view == null ? null : binder.getState(view);
        if (binding != null) {
            binding.updateSnapshot();
        }
    }
}
