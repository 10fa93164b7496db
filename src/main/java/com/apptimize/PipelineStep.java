/*
 * Records the experiment of the variant being visited, taken from a SessionEvent's session id.
 * claimCurrent then admits only the first variant seen for each experiment and logs any repeats.
 * The claimed set lasts as long as the step does.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Keeps one enabled variant per experiment in a pass of the pipeline. */
class PipelineStep extends Listener {
    private SinkPipeline pipeline;
    private final Set<Long> claimed = new HashSet<>();
    private Long currentExperiment;

    void setPipeline(SinkPipeline pipeline) {
        this.pipeline = pipeline;
    }

    // true if no earlier variant of the visited variant's experiment took it
    boolean claimCurrent() {
        // Before any SessionEvent has been visited there is no experiment to claim against, so the
        // variant passes.
        if (currentExperiment == null) {
            return true;
        }
        // Set.add is false for an id already claimed, so a second variant of experiment 7 gets
        // false.
        boolean first = claimed.add(currentExperiment);
        if (!first) {
            // setPipeline must have been called before a duplicate shows up, because the pipeline
            // is read here.
            Logger.logVerbose(Loader.TAG, pipeline.getUserKey() + " " + currentExperiment);
        }
        return first;
    }

    @Override
    void visit(Event event) {
        if (event instanceof SessionEvent) {
            currentExperiment = ((SessionEvent) event).getSessionId();
        }
    }
}
