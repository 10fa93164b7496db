/*
 * Tracks how far each visual change's selector, a list of NodeDescriptor steps, has matched on the
 * way down a view tree. of() builds the starting state from the changes, and match() is called
 * once per child node to derive that child's state from its parent's. pending and positions are
 * parallel lists: entry i of positions is the index of the step that pending change i must match
 * next. matches holds only the changes whose last step matched this very node, and revision is
 * passed along unchanged.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * How far the visual changes' selectors have matched along the path of one node: the selectors still
 * going (with the next step each expects) and the ones that end on this node.
 */
class MatchState {
    private final List<BuildInfo> pending;
    /**
     * Each position is always less than the size of the matching change's selector, because
     * match() moves a change out once its last step matches.
     */
    private final List<Integer> positions;
    private final List<SelectorMatch> matches;
    private final Integer revision;

    private MatchState(List<BuildInfo> pending, List<Integer> positions, List<SelectorMatch> matches, Integer revision) {
        this.pending = pending;
        this.positions = positions;
        this.matches = matches;
        this.revision = revision;
    }

    static MatchState empty() {
        return new MatchState(Collections.<BuildInfo>emptyList(), Collections.<Integer>emptyList(),
                Collections.<SelectorMatch>emptyList(), null);
    }

    /** The state above every root: each change with a selector waits for its first step. */
    static MatchState of(List<BuildInfo> changes, Integer revision) {
        List<BuildInfo> pending = new ArrayList<BuildInfo>();
        List<Integer> positions = new ArrayList<Integer>();
        for (BuildInfo change : changes) {
            // Changes with empty selectors are dropped; position 0 would be out of range for them
            // in match().
            if (!change.getSelector().isEmpty()) {
                pending.add(change);
                positions.add(0);
            }
        }
        return new MatchState(pending, positions, new ArrayList<SelectorMatch>(), revision);
    }

    boolean isEmpty() {
        // When true, nothing can match at this node or anywhere below it.
        return pending.isEmpty() && matches.isEmpty();
    }

    Collection<SelectorMatch> getMatches() {
        return matches;
    }

    List<Trigger> getTriggers() {
        List<Trigger> triggers = new ArrayList<Trigger>();
        for (SelectorMatch match : matches) {
            // Each entry of a matched change's trigger map becomes one Trigger, so two matches
            // with two entries each give four.
            for (Map.Entry<String, String> entry : match.getChange().getTriggers().entrySet()) {
                triggers.add(new Trigger(entry.getKey(), entry.getValue()));
            }
        }
        return triggers;
    }

    Integer getRevision() {
        return revision;
    }

    /** The state of a child node: each selector step is compared with the node's descriptor. */
    MatchState match(NodeDescriptor node, ValueProvider values) {
        List<BuildInfo> nextPending = new ArrayList<BuildInfo>();
        List<Integer> nextPositions = new ArrayList<Integer>();
        List<SelectorMatch> nextMatches = new ArrayList<SelectorMatch>();
        // A new state is built from fresh lists, so matches from the parent are never inherited by
        // the child.
        for (int i = 0; i < pending.size(); i++) {
            BuildInfo change = pending.get(i);
            List<NodeDescriptor> selector = change.getSelector();
            int position = positions.get(i);
            // compare returns -1 on a mismatch. The change is then dropped from this branch
            // instead of waiting, so consecutive steps must match consecutive levels of the path.
            if (selector.get(position).compare(node, values) < 0) {
                continue;
            }
            // For a three-step selector, a match at position 2 ends it on this node; a match at
            // position 0 or 1 keeps it pending at the next position.
            if (position + 1 == selector.size()) {
                nextMatches.add(new SelectorMatch(change));
            } else {
                nextPending.add(change);
                nextPositions.add(position + 1);
            }
        }
        return new MatchState(nextPending, nextPositions, nextMatches, revision);
    }
}
