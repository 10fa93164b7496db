/*
 * Runs before a hooked setter call. When the target is a view the binder holds a binding for, that
 * binding re-binds the property through the hooked method. Other targets and unbound views are
 * ignored.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hook on a property's setter: the binding of the view re-applies its override. */
class PropertyHook implements HookManager.Hook {
    private final ViewBinder binder;
    private final ViewProperty<?, ?, ?> property;
    private final Method method;

    PropertyHook(ViewBinder binder, ViewProperty<?, ?, ?> property, Method method) {
        this.binder = binder;
        this.property = property;
        this.method = method;
    }

    @Override
    public void beforeCall(Object target, Object[] args) {
        if (!(target instanceof View)) {
            return;
        }
        BaseBinding binding = binder.getState((View) target);
        if (binding != null) {
            binding.bindMethod(property, method);
        }
    }
}
