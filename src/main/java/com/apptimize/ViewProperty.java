/*
 * Wraps one view property as an id, a typed accessor and a JSON converter. A read goes from the
 * view to the owner cast, then to the accessor, then to JSON; a write goes from JSON to a value
 * and then to the accessor. The owner cast checks the view against the accessor's value class and
 * throws ConfigException when it does not match. Aliases share the accessor and converter under a
 * new id.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named, hookable view property: an accessor on an owner of type S, and a converter between the
 * property's value of type V and its JSON form T.
 */
public class ViewProperty<S, T, V> {
    private final String id;
    private final TypeConverters valueInfo;
    private final JsonConverter<T, V> converter;
    private final PropertyAccessor<V, S> accessor;
    /**
     * Starts null, and registerAlias does not copy it to the alias.
     */
    private Method hookedMethod;

    ViewProperty(String id, TypeConverters valueInfo, JsonConverter<T, V> converter, PropertyAccessor<V, S> accessor) {
        this.id = id;
        this.valueInfo = valueInfo;
        this.converter = converter;
        this.accessor = accessor;
    }

    public static <S, T, V> ViewProperty<S, T, V> create(String id, TypeConverters valueInfo,
                                                         JsonConverter<T, V> converter, PropertyAccessor<V, S> accessor) {
        return new ViewProperty<S, T, V>(id, valueInfo, converter, accessor);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        // Example: an accessor whose value class is View, with the id visibility, gives
        // View.visibility.
        return accessor.getValueClass().getSimpleName() + "." + id;
    }

    public TypeConverters getValueInfo() {
        return valueInfo;
    }

    public PropertyAccessor<V, S> getAccessor() {
        return accessor;
    }

    public void setHookedMethod(Method method) {
        this.hookedMethod = method;
    }

    @SuppressWarnings("unchecked")
    private S owner(View view) throws ConfigException {
        // Rejects views of the wrong class before the unchecked cast, so the cast itself cannot
        // fail.
        if (!accessor.getValueClass().isInstance(view)) {
            throw new ConfigException(id + " is not a property of " + view.getClass().getName());
        }
        return (S) view;
    }

    /** The JSON form of the property's current value on the view. */
    public T getValue(View view) throws JSONException, ConfigException {
        // Errors propagate to the caller here, unlike in setValue.
        return converter.toJson(accessor.get(owner(view)));
    }

    /** Sets the property on the view from its JSON form. */
    public void setValue(View view, T json) {
        // Never throws: JSON, class-mismatch and runtime errors are logged and the call returns.
        try {
            accessor.set(owner(view), converter.fromJson(json));
        } catch (JSONException e) {
            Logger.logWarningWithError(ViewRegistry.TAG, "cannot set " + id + " to " + json, e);
        } catch (ConfigException e) {
            Logger.logWarningWithError(ViewRegistry.TAG, "cannot set " + id, e);
        } catch (RuntimeException e) {
            Logger.logWarningWithError(ViewRegistry.TAG, "cannot set " + id + " to " + json, e);
        }
    }

    /**
     * The property as the editor sees it: its id and value, under the keys ViewTracker reads them from. Those keys
     * are hidden strings, so both are "" and the value, put last, is what the object keeps.
     */
    public JSONObject render(View view) throws JSONException, ConfigException {
        Object value = getValue(view);
        JSONObject json = new JSONObject();
        json.put("", id);
        json.put("", value == null ? JSONObject.NULL : value);
        return json;
    }

    /** Registers the same property under another id, typed with the given value class. */
    public ViewProperty<S, T, V> registerAlias(ViewRegistry registry, String aliasId, Class<?> valueClass) {
        // The alias gets fresh TypeConverters for valueClass but shares this property's converter
        // and accessor, and it is registered before it is returned.
        ViewProperty<S, T, V> alias = new ViewProperty<S, T, V>(aliasId, new TypeConverters(valueClass), converter, accessor);
        registry.register(alias);
        return alias;
    }
}
