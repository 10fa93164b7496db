/*
 * Fills caller-owned collections while a config tree is walked: values and variantIds by key, and
 * payloads as a list. The sink and context must be set before the walk, and nodes count only while
 * the context reports a match.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Defaults pass: keeps the first value of each name among the variants and values whose rules hold. */
class ExpressionFilter extends AbstractVisitor {
    private final Map<String, StoredValue> values;
    private final Map<String, Long> variantIds;
    private final List<BuildInfo> payloads;
    private final ApptimizeContext sdk;
    private ResultSink sink;
    private ContextSource context;

    ExpressionFilter(Map<String, StoredValue> values, Map<String, Long> variantIds, List<BuildInfo> payloads, ApptimizeContext sdk) {
        this.values = values;
        this.variantIds = variantIds;
        this.payloads = payloads;
        this.sdk = sdk;
    }

    void setSink(ResultSink sink) {
        this.sink = sink;
    }

    void setContext(ContextSource context) {
        this.context = context;
    }

    // group nodes hold no values; their children are walked
    @Override
    public void visit(Event e) {
    }

    @Override
    public boolean visit(SessionEvent e) {
        return context.currentMatches();
    }

    @Override
    public boolean visit(StringFormatter formatter) {
        // Nothing is kept when the current node does not match or the sink has no current result;
        // every branch returns true.
        if (!context.currentMatches() || sink.get() == null) {
            return true;
        }
        if (formatter instanceof StoredValue) {
            String key = ((StoredValue) formatter).getKey();
            // A key seen earlier keeps its first value and the repeat is only counted as a
            // DUPLICATE error, so walk order decides which value wins.
            if (values.containsKey(key)) {
                sdk.getErrorReporter().record(StoreType.DUPLICATE);
                return true;
            }
            values.put(key, (StoredValue) formatter);
            // variantIds gets the sink result's getTimestampMillis under the same key.
            variantIds.put(key, sink.get().getTimestampMillis());
        } else if (formatter instanceof BuildInfoValue) {
            payloads.add(((BuildInfoValue) formatter).getBuildInfo());
        }
        return true;
    }
}
