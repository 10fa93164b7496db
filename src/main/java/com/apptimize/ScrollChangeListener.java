/*
 * Treats a scroll change exactly like a global layout, delegating to the inherited onGlobalLayout.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** After a scroll, every tree re-binds the children that came into view. */
class ScrollChangeListener extends LayoutChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    ScrollChangeListener(VisualChangeManager owner) {
        super(owner);
    }

    @Override
    public void onScrollChanged() {
        onGlobalLayout();
    }
}
