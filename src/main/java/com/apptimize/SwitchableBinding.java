package com.apptimize;

import android.view.View;

/** Binding of a root whose owner can move it to another index (its owner's hierarchy version). */
class SwitchableBinding extends ViewTracker {
    private BindingCallback parent;

    SwitchableBinding(View view, BindingCallback parent, Integer index, ViewBinder binder) {
        super(view, parent, index, binder);
        this.parent = parent;
    }

    @Override
    public void attach(BindingCallback parent, Integer index) {
        this.parent = parent;
        super.attach(parent, index);
    }

    void setIndex(Integer index) {
        super.attach(parent, index);
    }
}
