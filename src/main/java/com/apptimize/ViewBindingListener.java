/*
 * Forwards lifecycle events for tracked objects to the VisualChangeManager. Activity binding,
 * removal and destruction pass straight through; view binding also looks up the object's id from
 * the view tracker; ignore events do nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewBindingListener
    implements ObjectLifecycleListener
{

    final VisualChangeManager tracker;

    ViewBindingListener(VisualChangeManager tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onActivityBound(Object object, Activity activity)
    {
        tracker.trackObjectActivity(object, activity);
    }

    @Override
    public void onObjectRemoved(Object object)
    {
        // A removed object is reported to the manager through onObjectIgnored.
        tracker.onObjectIgnored(object);
    }

    @Override
    public void onViewBound(Object object, View view)
    {
        // A null view drops the event, so the manager is asked to bind an object only when it has
        // a view.
        if(view != null)
        {
            tracker.onObjectBound(object, view, tracker.viewBinder.getViewTracker().getId(object));
        }
    }

    @Override
    public void onObjectIgnored(Object object)
    {
    }

    @Override
    public void onObjectDestroyed(Object object)
    {
        tracker.onObjectDestroyed(object);
    }

}
