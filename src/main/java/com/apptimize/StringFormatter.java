/*
 * The base of every variant entry. It stores the user and device targeting info and serializes an
 * entry as the kind, then the targeting fields, then the subclass's own fields. fromJson does the
 * reverse: it reads the kind and the targeting info first, then picks the concrete subclass by
 * kind, so each subclass's getKind must return the tag fromJson checks for. As an Event, an entry
 * takes a visitor through accept, has no child entries, and gives its targeting rules as tags.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// An entry of a variant: a variable or code-block value, a payload or a change list
public abstract class StringFormatter implements Event, TaggedSource {
    public static int counter;
    public static int flag;

    private final UserInfo userInfo;
    private final DeviceInfo deviceInfo;

    StringFormatter(UserInfo userInfo, DeviceInfo deviceInfo) {
        // A null info is replaced by the shared default, so the tag getters and toJson never
        // dereference null.
        this.userInfo = userInfo == null ? UserInfo.DEFAULT : userInfo;
        this.deviceInfo = deviceInfo == null ? DeviceInfo.DEFAULT : deviceInfo;
    }

    // Quotes a variable or test name for log messages
    public static String format(String key) {
        // Example: key abc gives 'abc', and a null key gives 'null'.
        return "'" + key + "'";
    }

    // Name under which a value is stored: scope, optional qualifier, then the name
    public static String scopedKey(String scope, Object qualifier, String name) {
        // Example: scope s, qualifier q and name n give sq.n, because the scope is joined with no
        // separator. With a null scope and qualifier the result is just n.
        return (scope == null ? "" : scope) + (qualifier == null ? "" : qualifier + ".") + name;
    }

    public static StringFormatter fromJson(JSONObject json, ApptimizeContext context) throws JSONException {
        final String kind = json.getString("kind");
        final UserInfo userInfo = UserInfo.fromJson(json, context);
        final DeviceInfo deviceInfo = DeviceInfo.fromJson(json, context);
        // payload and changes are checked first because they have no key field. Every later kind
        // needs key, and getString throws if it is missing.
        if (kind.equals("payload")) {
            return new BuildInfoValue(new BuildInfo(json.getJSONObject("payload")), userInfo, deviceInfo);
        }
        if (kind.equals("changes")) {
            return new TimedEntry(ChangeList.fromJSON(json.getJSONArray("changes")), userInfo, deviceInfo);
        }
        final String key = json.getString("key");
        // optBoolean gives false when useDefault is absent.
        final boolean useDefault = json.optBoolean("useDefault");
        if (kind.equals("code")) {
            return new TestCall(key, json.getString("value"), useDefault, userInfo, deviceInfo);
        }
        if (kind.equals("url")) {
            return new UrlValue(key, json.getString("value"), useDefault, userInfo, deviceInfo);
        }
        if (kind.equals("int")) {
            return new IntegerValue(key, json.getInt("value"), useDefault, userInfo, deviceInfo);
        }
        if (kind.equals("double")) {
            return new DoubleValue(key, json.getDouble("value"), useDefault, userInfo, deviceInfo);
        }
        // value is read only for the remaining kinds, and get throws a JSONException if it is
        // absent.
        final Object value = JsonUtils.fromJsonValue(json.get("value"));
        if (kind.equals("container")) {
            final String elementType = json.getString("elementType");
            return new ContainerValue(key, json.getString("type"), elementType, typed(value, elementType), useDefault, userInfo, deviceInfo);
        }
        if (kind.equals("value")) {
            return new StoredValue(key, json.getString("type"), value, useDefault, userInfo, deviceInfo);
        }
        // An unknown kind is thrown as a JSONException whose message is the kind.
        throw new JSONException(kind);
    }

    // The elements of a list or map value in the declared element type, as the plain int and double values are read
    @SuppressWarnings("unchecked")
    private static Object typed(Object value, String elementType) {
        // Converts in place with replaceAll, so the list or map must be mutable. Any other value
        // is returned untouched.
        if (value instanceof List) {
            ((List<Object>) value).replaceAll(element -> typedElement(element, elementType));
        } else if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((name, element) -> typedElement(element, elementType));
        }
        return value;
    }

    private static Object typedElement(Object element, String elementType) {
        // Example: with element type int, 3.7 becomes 3 because intValue truncates, and with
        // double, 3 becomes 3.0. Non-numbers and other element types pass through unchanged.
        if (element instanceof Number && elementType.equals("int")) {
            return ((Number) element).intValue();
        }
        if (element instanceof Number && elementType.equals("double")) {
            return ((Number) element).doubleValue();
        }
        return element;
    }

    abstract String getKind();

    abstract void writeFields(JSONObject json) throws JSONException;

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // writeFields writes into the same object, so a subclass key named kind or like a
        // targeting key would overwrite the value written here.
        json.put("kind", getKind());
        userInfo.writeTo(json);
        deviceInfo.writeTo(json);
        writeFields(json);
        return json;
    }

    @Override
    public boolean accept(EventSource source) {
        // Double dispatch: the static type of this selects the source's StringFormatter overload
        // of visit.
        return source.visit(this);
    }

    @Override
    public List<Event> getEntryList() {
        // An entry is a leaf, with no child entries to traverse.
        return Collections.emptyList();
    }

    @Override
    public List<TargetingRule> getUserTags() {
        return userInfo.getTags();
    }

    @Override
    public List<TargetingRule> getDeviceTags() {
        return deviceInfo.getTags();
    }
}
