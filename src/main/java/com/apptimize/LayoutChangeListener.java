/*
 * Handles each global layout callback by posting a ListenerNotifier, built with this listener, to
 * the owner's dispatcher.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** After each layout pass, every tree re-binds its children and re-applies its overrides. */
class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final VisualChangeManager owner;

    LayoutChangeListener(VisualChangeManager owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        owner.dispatcher.post(new ListenerNotifier(this));
    }
}
