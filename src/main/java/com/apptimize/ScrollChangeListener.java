package com.apptimize;

import android.view.ViewTreeObserver;

/** After a scroll, every tree re-binds the children that came into view. */
class ScrollChangeListener extends LayoutChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    ScrollChangeListener(ViewTracker2 owner) {
        super(owner);
    }

    @Override
    public void onScrollChanged() {
        onGlobalLayout();
    }
}
