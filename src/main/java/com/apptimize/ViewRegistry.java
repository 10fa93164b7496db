/*
 * Maintains a registry from view class name to property id to ViewProperty. It is used to attach
 * setter hooks and to read a view's current property values back as JSON. register files a
 * property under its accessor's value class. registerAndBind also hooks the accessor's setter
 * through HookManager once setHandler has supplied a ViewBinder. find resolves a property for an
 * object by walking up its superclass chain, and collect walks the same chain to render every
 * registered property of a view into one JSON array.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRegistry {

    public static final String TAG = ViewRegistry.class.getSimpleName();
    /**
     * The outer key is a class name from Class.getName and the inner key is a property id.
     * Registering the same pair again replaces the earlier entry.
     */
    private final Map<String, Map<String, ViewProperty<?, ?, ?>>> methodsByClass = new HashMap<String, Map<String, ViewProperty<?, ?, ?>>>();
    /**
     * Null until setHandler is called, and bindHook installs nothing while it is null. setHandler
     * must therefore come before registerAndBind or addHook.
     */
    private ViewBinder eventHandler;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String s) {
        // The key is chosen by index modulo 5, so index 5 reuses the first key.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only logs an error: an unsupported drawable property is still registered by the caller
     * afterward.
     */
    private static void checkDrawable(ViewProperty<?, ?, ?> property) {
        Class<?> type = property.getValueInfo().getValueClass();
        // DrawableElement is treated the same as a real Android Drawable.
        if (Drawable.class.isAssignableFrom(type) || DrawableElement.class.isAssignableFrom(type)) {
            if (DrawableProperties.isSupported(property.getId()) == false) {
                Logger.logError(TAG,
                        strings[5] + property.getId() + strings[6]);
            }
        }
    }

    // Register a View property to map from (className x property ID) to an accessor
    public ViewProperty register(ViewProperty<?, ?, ?> property) {
        final int f = ViewFlags.flag;
        // Keyed by the accessor's value class, which can differ from the property value class
        // checked in checkDrawable.
        final String className = property.getAccessor().getValueClass().getName();
        checkDrawable(property);
        // Creates the inner map the first time a class is seen.
        if (methodsByClass.containsKey(className) == false) {
            methodsByClass.put(className, new HashMap<String, ViewProperty<?, ?, ?>>());
        }
        methodsByClass.get(className).put(property.getId(), property);
        if (f != 0) {
            Logger.thumbnailCount++;
        }
        return property;
    }

    // Attach the hook to the given method if an event handler is set
    private void bindHook(ViewProperty<?, ?, ?> property, Method beforeMethod) {
        // The hook is installed, and the method recorded on the property, only when a handler is
        // present; without one only an error is logged.
        if (eventHandler != null) {
            HookManager.addHook(beforeMethod, new PropertyHook(eventHandler, property, beforeMethod));
            property.setHookedMethod(beforeMethod);
            if (ViewFlags.flag == 0) {
                return;
            }
        }
        Logger.logError(TAG, strings[4]);
    }


    // Register a property and hook its accessor method
    public <S, T, V> ViewProperty<S, T, V> registerAndBind(
            ViewProperty<S, T, V> property) {
        // Registration happens before hooking, so a property whose setter is missing is still
        // findable. The NoSuchMethodException is logged as a warning and the property is returned
        // anyway.
        register(property);
        try {
            bindHook(property, property.getAccessor().getSetter());
        } catch (NoSuchMethodException e) {
            Logger.logWarningWithError(TAG,
                    strings[3] + property.getId(), e);
        }
        return property;
    }

    /**
     * Hooks a caller-chosen method instead of the accessor's setter, under the same handler rule,
     * without registering the property.
     */
    public void addHook(ViewProperty<?, ?, ?> property, Method beforeMethod) {
        bindHook(property, beforeMethod);
    }

    // Look up a property in the registry at runtime
    public ViewProperty<?, ?, ?> find(Object obj, String propertyId) {
        // obj must be non-null because its runtime class starts the search.
        return findInHierarchy(obj.getClass(), propertyId);
    }

    // Search up the inheritance hierarchy lineage and attempt to find a matching mapped accessor
    private ViewProperty<?, ?, ?> findInHierarchy(Class<?> klass, String propertyId) {
        // Reaching null means no class in the chain had the id. For example, for a Button with the
        // id registered only under View, Button and TextView miss and View matches.
        if (klass == null) {
            return null;
        } else {
            Map<String, ViewProperty<?, ?, ?>> props = methodsByClass.get(klass.getName());
            if (props != null && props.containsKey(propertyId)) {
                return props.get(propertyId);
            } else {
                return findInHierarchy(klass.getSuperclass(), propertyId);
            }
        }
    }

    public JSONArray collect(View view) {
        final int f = ViewFlags.flag;
        Class<?> klass = view.getClass();
        JSONArray changeSet = new JSONArray();
        // Visits the view's class, then each superclass, so parent registrations are rendered too.
        // An id registered on both a child and a parent class appears twice.
        while (klass != null) {
            Map<String, ViewProperty<?, ?, ?>> properties = methodsByClass.get(klass.getName());
            if (properties != null || f != 0) {
                for (ViewProperty<?, ?, ?> property : properties.values()) {
                    try {
                        JSONObject renderedProperty = property.render(view);
                        // A null rendering is logged and left out of the result.
                        if (renderedProperty == null) {
                            Logger.logInfo(TAG,
                                    String.format(strings[2], property.getId(), view));
                            if (f != 0) {
                                changeSet.put(renderedProperty);
                            }
                        } else {
                            changeSet.put(renderedProperty);
                        }
                    } catch (JSONException ex) {
                        // A JSON failure is logged at info level, and that property is skipped.
                        Logger.logInfoWithError(TAG,
                                String.format(strings[0], property.getId(), view),
                                ex);
                    } catch (ConfigException e) {
                        // Suppressible config errors are skipped silently unless
                        // Config.verboseErrors is set; other config errors are logged at debug
                        // level.
                        if (e instanceof SuppressibleConfigException) {
                            if (!Config.verboseErrors && f == 0) {
                                continue;
                            }
                        }

                        Logger.logDebugWithError(TAG,
                                String.format(strings[1], property.getId(), view),
                                e);
                    }

                    if (f != 0) {
                        break;
                    }
                }
            }

            klass = klass.getSuperclass();

            if (f != 0) {
                break;
            }
        }

        // Failed or null renderings are absent, so the array can be shorter than the number of
        // registered properties.
        return changeSet;
    }

    /**
     * Affects only hooks installed after this call, since bindHook reads the field at hook time.
     */
    public void setHandler(ViewBinder handler) {
        this.eventHandler = handler;
    }
}
