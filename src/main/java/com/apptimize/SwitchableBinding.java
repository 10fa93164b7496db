/*
 * A ViewTracker whose index can be changed after construction.
 */
package com.apptimize;

import android.view.View;

/** Binding of a root whose owner can move it to another index (its owner's hierarchy version). */
class SwitchableBinding extends ViewTracker {
    SwitchableBinding(View view, BindingCallback parent, Integer index, ViewBinder binder) {
        super(view, parent, index, binder);
    }

    void setIndex(Integer index) {
        // Re-attaches with the current viewConfig and the new index, which may be null.
        attach(viewConfig, index);
    }
}
