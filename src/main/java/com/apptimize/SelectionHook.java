package com.apptimize;

import android.widget.AdapterView;

/** Hook on the selection and scroll methods of list views: their shown children are bound again. */
class SelectionHook implements HookManager.Hook {
    private final AdapterHookRegistry registry;

    private SelectionHook(AdapterHookRegistry registry) {
        this.registry = registry;
    }

    SelectionHook(AdapterHookRegistry registry, Object unused) {
        this(registry);
    }

    @Override
    public void beforeCall(Object target, Object[] args) {
        if (target instanceof AdapterView) {
            registry.refreshView((AdapterView) target);
        }
    }
}
