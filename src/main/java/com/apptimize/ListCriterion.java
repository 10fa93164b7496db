/*
 * A Criterion whose value is the history records that contain the spec key, in history order. It
 * returns null when the context has no history, and an empty list when no record matches.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The history records that hold the named field, for version-map matching
public class ListCriterion extends Criterion {
    public ListCriterion(String spec) {
        super(TargetingRule.strings[39], spec);
    }

    @Override
    Object getValue(EvaluationContext context) {
        if (context.getHistory() == null) {
            return null;
        }
        final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> record : context.getHistory()) {
            if (record.containsKey(spec)) {
                records.add(record);
            }
        }
        return records;
    }
}
