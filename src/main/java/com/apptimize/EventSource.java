/*
 * One visit overload per node type; the boolean tells the caller whether to descend into the
 * node's children.
 */
package com.apptimize;

// Visitor of the config tree
public interface EventSource {
    boolean visit(LifecycleEvent e);

    boolean visit(ClickEvent e);

    boolean visit(ViewEvent e);

    boolean visit(ErrorEvent e);

    boolean visit(SessionEvent e);

    boolean visit(CustomEvent e);

    boolean visit(MetricEvent e);

    boolean visit(StringFormatter formatter);
}
