/*
 * Holds two rule lists and a BuildInfo in final fields, set once by the package-private
 * constructor. The getters return them as stored, so whatever decides whether the payload applies
 * reads them from outside.
 */
package com.apptimize;

import java.util.List;

// A payload that applies when any of one rule list, or all of another, match
public class FocusEvent {
    private final List<TargetingRule> anyRules;
    private final List<TargetingRule> allRules;
    private final BuildInfo buildInfo;

    FocusEvent(List<TargetingRule> anyRules, List<TargetingRule> allRules, BuildInfo buildInfo) {
        this.anyRules = anyRules;
        this.allRules = allRules;
        this.buildInfo = buildInfo;
    }

    public List<TargetingRule> getAnyRules() {
        return anyRules;
    }

    public List<TargetingRule> getAllRules() {
        return allRules;
    }

    public BuildInfo getBuildInfo() {
        return buildInfo;
    }
}
