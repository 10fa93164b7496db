/*
 * Listens on root views for window attach and detach. On each event it looks up the binding the
 * binder holds for that view and fires its open or close triggers; views with no binding are
 * ignored.
 */
package com.apptimize;

import android.view.View;

/** A root view came on or went off screen: the open or close triggers of its matched views are recorded. */
class ViewWatcher implements View.OnAttachStateChangeListener {
    private final ViewBinder binder;

    ViewWatcher(ViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        BaseBinding binding = binder.getState(view);
        if (binding != null) {
            binding.dispatchOpenTriggers();
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        BaseBinding binding = binder.getState(view);
        if (binding != null) {
            binding.dispatchCloseTriggers();
        }
    }
}
