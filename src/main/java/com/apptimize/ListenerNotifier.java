package com.apptimize;

import java.util.List;

class ListenerNotifier implements Runnable {

  final ViewHelper viewHelper;

  ListenerNotifier(ViewHelper viewHelper) {
    this.viewHelper = viewHelper;
  }

  @Override
  public void run() {
    int stopFlag = FlowControl.stopFlag;
    List<ViewNode> vnList = viewHelper.owner.getViewNodes();

    for (ViewNode viewNode : vnList) {
      viewNode.update(viewHelper.owner.state);
      if (stopFlag != 0) {
        break;
      }
    }
  }
}
