/*
 * Gives a node's user and device targeting rules as two separate lists.
 */
package com.apptimize;

import java.util.List;

// A config node with user and device targeting rules
public interface TaggedSource {
    List<TargetingRule> getUserTags();

    List<TargetingRule> getDeviceTags();
}
