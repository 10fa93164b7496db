package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewBindingListener
    implements ActivityLifecycleListener
{

    final ViewTracker2 tracker;

    private ViewBindingListener(ViewTracker2 tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onActivityBound(Object object, Activity activity)
    {
        tracker.bindActivity(object, activity);
    }

    @Override
    public void onObjectRemoved(Object object)
    {
        tracker.unregisterObject(object);
    }

    @Override
    public void onViewBound(Object object, View view)
    {
        if(view != null)
        {
            tracker.trackObject(object, view, tracker.experimentManager.getHelper().getId(object));
        }
    }

    @Override
    public void onObjectIgnored(Object object)
    {
    }

    @Override
    public void onObjectDestroyed(Object object)
    {
        tracker.destroyObject(object);
    }

}
