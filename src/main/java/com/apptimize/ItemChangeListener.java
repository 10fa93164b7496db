/*
 * Reacts to item changes by looking up the tracked node for the changed object. Only a tracked
 * object leads to a ViewTask being dispatched and the activity monitor being refreshed.
 */
package com.apptimize;

class ItemChangeListener
    implements ItemEventListener
{

    final VisualChangeManager tracker;

    private ItemChangeListener(VisualChangeManager tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onItemChanged(Object object, int position)
    {
        ViewNode node = tracker.objectTrackers.getTracker(object);
        // An untracked object is dropped silently, with no dispatch and no refresh.
        if(node != null)
        {
            tracker.dispatcher.dispatch(new ViewTask(this, object, position, node));
            tracker.activityMonitor.refresh();
        }
    }

}
