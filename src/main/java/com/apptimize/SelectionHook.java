/*
 * Before a hooked call on an AdapterView, hands the view to the registry's refreshView. Calls on
 * other targets are ignored, and the second constructor argument is not kept.
 */
package com.apptimize;

import android.widget.AdapterView;

/**
 * Hook on setAdapter and on the selection and scroll methods of list views: the list view is recorded as a listener
 * of its adapter and its shown children are bound again.
 */
class SelectionHook implements HookManager.Hook {
    private final AdapterHookRegistry registry;

    SelectionHook(AdapterHookRegistry registry, Object unused) {
        this.registry = registry;
    }

    @Override
    public void beforeCall(Object target, Object[] args) {
        if (target instanceof AdapterView) {
            registry.refreshView((AdapterView) target);
        }
    }
}
