/*
 * The contract for one node of the tracked-view tree. It extends BindingCallback, so one binding
 * can be the parent passed to another binding's attach.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/** One tracked view in the binding tree. */
public interface BaseBinding extends BindingCallback {
    void refresh();

    void update();

    void attach(BindingCallback parent, Integer index);

    void freeze();

    void updateSnapshot();

    void refreshChildren();

    void collectDescendants(Set<BindingCallback> descendants);

    void bindMethod(ViewProperty prop, Method method);

    void dispatchOpenTriggers();

    void dispatchCloseTriggers();
}
