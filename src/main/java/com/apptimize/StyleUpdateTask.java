/*
 * Carries a style version and its list of styles; running it dispatches a StyleCallback built from
 * this task through the tracker's dispatcher.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask implements Runnable {

  final VisualChangeManager tracker;
  final Integer styleVersion;
  final List styles;

  StyleUpdateTask(VisualChangeManager tracker, Integer version, List stylesForVersion) {
    this.tracker = tracker;
    this.styleVersion = version;
    this.styles = stylesForVersion;
  }

  @Override
  public void run() {
    tracker.dispatcher.dispatch(new StyleCallback(this));
  }
}
