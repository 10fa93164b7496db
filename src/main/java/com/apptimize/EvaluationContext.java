/*
 * Bundles the attribute maps, flags, history, variant sets, URL templates and versions that
 * targeting rules read. Each with* call builds a new context that passes every other map along by
 * reference, so the copies share those maps and a change made to one through any context is seen
 * by all of them. Lookups through the attribute view and the placeholder map layer these maps so
 * that the most specific source wins.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// What targeting rules are evaluated against; the with* methods return changed copies
public class EvaluationContext {
    private final AttributeProvider provider;
    private final Map<String, Object> attributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> history;
    private final Map<String, Set<String>> variantSets;
    private final Map<String, ?> urlTemplates;
    private final int version;
    private final Map<String, String> versions;

    public EvaluationContext(AttributeProvider provider, Map<String, Object> attributes, Map<String, Object> deviceAttributes, Map<String, Boolean> flags, List<Map<String, Object>> history, Map<String, Set<String>> variantSets, Map<String, ?> urlTemplates, int version) {
        // Starts with no version-valued properties; withVersions supplies them later.
        this(provider, attributes, deviceAttributes, flags, history, variantSets, urlTemplates, version, Collections.<String, String>emptyMap());
    }

    private EvaluationContext(AttributeProvider provider, Map<String, Object> attributes, Map<String, Object> deviceAttributes, Map<String, Boolean> flags, List<Map<String, Object>> history, Map<String, Set<String>> variantSets, Map<String, ?> urlTemplates, int version, Map<String, String> versions) {
        this.provider = provider;
        this.attributes = attributes;
        this.deviceAttributes = deviceAttributes;
        this.flags = flags;
        this.history = history;
        this.variantSets = variantSets;
        this.urlTemplates = urlTemplates;
        this.version = version;
        this.versions = versions;
    }

    // Feature flags as computed for this config
    public EvaluationContext withFlags(Map<String, Boolean> newFlags) {
        // Only the flags change; the new map is used as given, not copied.
        return new EvaluationContext(provider, attributes, deviceAttributes, newFlags, history, variantSets, urlTemplates, version, versions);
    }

    // Version-valued device properties (compared as versions by targeting rules)
    public EvaluationContext withVersions(Map<String, String> newVersions) {
        return new EvaluationContext(provider, attributes, deviceAttributes, flags, history, variantSets, urlTemplates, version, newVersions);
    }

    public EvaluationContext withConfigVersion(int configVersion) {
        // Replaces only the config version number; every map is carried over by reference.
        return new EvaluationContext(provider, attributes, deviceAttributes, flags, history, variantSets, urlTemplates, configVersion, versions);
    }

    // User attributes first, then device attributes, then the app's provider
    public AttributeProvider getAttributeProvider() {
        // Each call returns a fresh view that reads the current maps on every lookup, so later map
        // changes show through.
        return new AttributeProvider() {
            @Override
            public Map<String, Object> getAttributes() {
                // Built lowest priority first so that putAll lets later maps overwrite: with x=1
                // from the provider, x=2 in device attributes and x=3 in attributes, the result
                // holds x=3.
                final Map<String, Object> all = new HashMap<String, Object>();
                if (provider != null) {
                    all.putAll(provider.getAttributes());
                }
                all.putAll(deviceAttributes);
                all.putAll(attributes);
                return all;
            }

            @Override
            public Object getAttribute(String name) {
                // containsKey rather than a null check, so a key mapped to null in attributes
                // still shadows the device value and returns null.
                if (attributes.containsKey(name)) {
                    return attributes.get(name);
                }
                if (deviceAttributes.containsKey(name)) {
                    return deviceAttributes.get(name);
                }
                // With no provider, an attribute found in neither map is null.
                return provider == null ? null : provider.getAttribute(name);
            }

            @Override
            public boolean containsAttribute(String name) {
                // Same order as getAttribute, stopping at the first source that has the name.
                return attributes.containsKey(name) || deviceAttributes.containsKey(name) || (provider != null && provider.containsAttribute(name));
            }
        };
    }

    /**
     * Returns this same instance; nothing is copied.
     */
    public EvaluationContext getConfiguration() {
        return this;
    }

    // Named URL templates that key criteria resolve
    public Map<String, ?> getUrlTemplates() {
        return urlTemplates;
    }

    // Values substituted into URL templates
    public Map<String, Object> getPlaceholderValues() {
        // Versions sit between device attributes and user attributes: a key present in both
        // versions and attributes takes the attribute's value. A new map is built on each call.
        final Map<String, Object> values = new HashMap<String, Object>(deviceAttributes);
        values.putAll(versions);
        values.putAll(attributes);
        return values;
    }

    public int getVersion() {
        return version;
    }

    Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    Map<String, Boolean> getFlags() {
        return flags;
    }

    List<Map<String, Object>> getHistory() {
        return history;
    }

    Map<String, Set<String>> getVariantSets() {
        return variantSets;
    }

    Map<String, String> getVersions() {
        return versions;
    }
}
