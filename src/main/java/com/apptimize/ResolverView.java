/*
 * Answers value lookups for one view. The ViewRegistry maps the key to a ViewProperty of that
 * view. The value comes from the overrides map if it holds that property, otherwise from reading
 * the property off the view. The result is false when the registry finds no property, and null,
 * after an info log, when the read throws JSONException or ConfigException.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

public class ResolverView implements ValueProvider {

    private View view;
    private ViewRegistry resolver;
    private Map<ViewProperty<?, ?, ?>, Object> overrides;
    private static final String[] messages = {
            decode(""),
            decode("")
    };
    /**
     * Log entries are tagged with the interface's simple name, not this class's.
     */
    private static final String logTag = ValueProvider.class.getSimpleName();

    public ResolverView(ViewRegistry resolver, View view, Map<ViewProperty<?, ?, ?>, Object> overrides) {
        this.resolver = resolver;
        this.view = view;
        this.overrides = overrides;
    }

    /**
     * Reverses the XOR encoding of the message strings.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public Object getValue(String key) {
        ViewProperty<?, ?, ?> prop = resolver.find(view, key);
        if (prop != null) {
            try {
                // containsKey rather than a null check decides, so an override mapped to null
                // still wins and null is returned without reading the view.
                if (overrides.containsKey(prop)) {
                    return overrides.get(prop);
                }
                return prop.getValue(view);
            } catch (JSONException ex) {
                Logger.logInfoAlwaysWithError(logTag, String.format(messages[1], key, view), ex);
            } catch (ConfigException e) {
                Logger.logInfoAlwaysWithError(logTag, String.format(messages[0], key, view), e);
            }
        } else {
            return false;
        }
        return null;
    }
}
