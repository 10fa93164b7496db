package com.apptimize;

import android.widget.AdapterView;

/** Hook on setAdapter: the list view is recorded as a listener of its new adapter. */
class AdapterSetHook implements HookManager.Hook {
    private final AdapterHookRegistry registry;

    AdapterSetHook(AdapterHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void beforeCall(Object target, Object[] args) {
        if (target instanceof AdapterView) {
            registry.refreshView((AdapterView) target);
        }
    }
}
