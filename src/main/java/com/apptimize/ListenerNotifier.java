/*
 * When run, calls update with the owner's sessionClock on each ViewNode returned by the owner's
 * getAllTrackers.
 */
package com.apptimize;

import java.util.List;

class ListenerNotifier implements Runnable {

  final LayoutChangeListener viewHelper;

  ListenerNotifier(LayoutChangeListener viewHelper) {
    this.viewHelper = viewHelper;
  }

  @Override
  public void run() {
    // Read once; when nonzero, the loop stops after updating the first node.
    int stopFlag = FlowControl.stopFlag;
    List<ViewNode> trackers = viewHelper.owner.getAllTrackers();

    for (ViewNode viewNode : trackers) {
      viewNode.update(viewHelper.owner.sessionClock);
      if (stopFlag != 0) {
        break;
      }
    }
  }
}
