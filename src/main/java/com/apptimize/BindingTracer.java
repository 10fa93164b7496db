/*
 * Writes one verbose log line for each hooked setter call, naming the Method and the view property
 * it belongs to.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Debug trace of the hooked setter calls. */
class BindingTracer {
    static void trace(ViewProperty<?, ?, ?> property, Method method) {
        Logger.logVerboseAlways(ViewTracker.TAG, "setter " + method + " called on " + property.getName());
    }
}
