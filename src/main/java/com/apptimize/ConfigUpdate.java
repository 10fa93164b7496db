/*
 * Parses the whole config JSON in the constructor into a version, an endpoint list, a tree of
 * nodes, top-level targeting rules, payloads with any and all rule lists, and named flags, and
 * keeps the source JSON for toJson. The node tree is walked through accept with an EventSource
 * visitor, and getVariants collects every variant by running a VariantCollector through that walk.
 * Any malformed part makes the constructor throw JSONException, so no half-built update is
 * returned.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The experiments config: variants (grouped in a tree), targeting rules, flags and payloads
public class ConfigUpdate extends MetaData {
    private final JSONObject json;
    private final int version;
    private final List<String> endpoints = new ArrayList<String>();
    private final List<Event> nodes;
    private final List<TargetingRule> targetingRules;
    private final List<FocusEvent> focusEvents = new ArrayList<FocusEvent>();
    private final Map<String, List<TargetingRule>> flags = new HashMap<String, List<TargetingRule>>();

    private ConfigUpdate(JSONObject json, ApptimizeContext context) throws JSONException {
        this.json = json;
        // The version is required; a missing or non-integer value throws.
        this.version = json.getInt("version");
        // Endpoints, nodes, payloads and flags are optional: a missing array or object leaves them
        // empty.
        final JSONArray urls = json.optJSONArray("endpoints");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            endpoints.add(urls.getString(i));
        }
        this.nodes = parseNodes(json.optJSONArray("nodes"), context);
        this.targetingRules = UserInfo.readRules(json.optJSONArray("rules"), context);
        final JSONArray payloads = json.optJSONArray("payloads");
        for (int i = 0; payloads != null && i < payloads.length(); i++) {
            final JSONObject item = payloads.getJSONObject(i);
            // Each payload becomes a FocusEvent built from its any rules, its all rules and the
            // BuildInfo of its payload object, which must be present.
            focusEvents.add(new FocusEvent(UserInfo.readRules(item.optJSONArray("any"), context),
                    UserInfo.readRules(item.optJSONArray("all"), context), new BuildInfo(item.getJSONObject("payload"))));
        }
        final JSONObject flagJson = json.optJSONObject("flags");
        if (flagJson != null) {
            // Each flag name maps to its rule list; a flag value that is not an array makes
            // getJSONArray throw.
            for (Iterator<String> it = flagJson.keys(); it.hasNext(); ) {
                final String name = it.next();
                flags.put(name, UserInfo.readRules(flagJson.getJSONArray(name), context));
            }
        }
    }

    public static ConfigUpdate fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        return new ConfigUpdate(json, context);
    }

    private static List<Event> parseNodes(JSONArray array, ApptimizeContext context) throws JSONException {
        final List<Event> result = new ArrayList<Event>();
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject node = array.getJSONObject(i);
            // A node with no kind counts as a variant, so a plain list of variants needs no kind
            // fields.
            final String kind = node.optString("kind", "variant");
            if (kind.equals("variant")) {
                result.add(parseVariant(node, context));
                continue;
            }
            // Group kinds read their own nodes array recursively, so a click group that holds a
            // view group that holds a variant builds a ClickEvent containing a ViewEvent
            // containing that variant.
            final List<Event> children = parseNodes(node.optJSONArray("nodes"), context);
            if (kind.equals("click")) {
                result.add(new ClickEvent(children));
            } else if (kind.equals("lifecycle")) {
                result.add(new LifecycleEvent(children));
            } else if (kind.equals("view")) {
                result.add(new ViewEvent(children));
            } else if (kind.equals("error")) {
                result.add(new ErrorEvent(children));
            } else if (kind.equals("metric")) {
                result.add(new MetricEvent(children));
            } else if (kind.equals("custom")) {
                result.add(new CustomEvent(children));
            } else {
                // Any other kind aborts the whole parse, with the kind as the message.
                throw new JSONException(kind);
            }
        }
        // Each level of the tree is returned read-only.
        return Collections.unmodifiableList(result);
    }

    private static SessionEvent parseVariant(JSONObject node, ApptimizeContext context) throws JSONException {
        final List<StringFormatter> entries = new ArrayList<StringFormatter>();
        final JSONArray values = node.optJSONArray("values");
        for (int i = 0; values != null && i < values.length(); i++) {
            entries.add(StringFormatter.fromJson(values.getJSONObject(i), context));
        }
        // id, experimentName and variantName are required; experimentId and startTime are null
        // when absent, and cycle and phase default to 1.
        return new SessionEvent(UserInfo.fromJson(node, context), DeviceInfo.fromJson(node, context), node.getLong("id"),
                node.has("experimentId") ? node.getLong("experimentId") : null, node.getString("experimentName"),
                node.getString("variantName"), entries, node.has("startTime") ? node.getLong("startTime") : null,
                node.optInt("cycle", 1), node.optInt("phase", 1));
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<String> getEndpoints() {
        return endpoints;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    // Every variant of the tree, in order
    public List<SessionEvent> getVariants() {
        // The list is rebuilt on every call by walking the whole tree, so each caller gets a new
        // list and the cost grows with the tree.
        final List<SessionEvent> result = new ArrayList<SessionEvent>();
        accept(new PassThroughFilter(new SinkPipeline.HandlerSource(new VariantCollector(this, result))));
        return result;
    }

    public SessionEvent getVariant(long id) {
        // Linear search over a fresh walk on each call: the first variant with that id wins, and
        // an unknown id gives null.
        for (SessionEvent variant : getVariants()) {
            if (variant.getId() == id) {
                return variant;
            }
        }
        return null;
    }

    // Feature flag definitions: each flag is on when all its rules match
    public Map<String, List<TargetingRule>> getFlags() {
        return flags;
    }

    public List<TargetingRule> getTargetingRules() {
        return targetingRules;
    }

    public List<FocusEvent> getFocusEvents() {
        return focusEvents;
    }

    /**
     * Top-level nodes are visited in config order, and each one passes itself to the source.
     */
    public void accept(EventSource source) {
        for (Event node : nodes) {
            node.accept(source);
        }
    }
}
