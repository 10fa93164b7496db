/*
 * Logs the new item position, which is used only in the log. It then updates the node with the
 * listener tracker's session clock, which takes a new version and either binds or posts an update.
 */
package com.apptimize;

/** The item shown by a tracked object changed: its tree is bound again. */
class ViewTask implements Runnable {
    private final ItemChangeListener listener;
    private final Object object;
    private final int position;
    private final ViewNode node;

    ViewTask(ItemChangeListener listener, Object object, int position, ViewNode node) {
        this.listener = listener;
        this.object = object;
        this.position = position;
        this.node = node;
    }

    @Override
    public void run() {
        Logger.logVerbose(VisualChangeManager.tag, object + " shows item " + position);
        node.update(listener.tracker.sessionClock);
    }
}
