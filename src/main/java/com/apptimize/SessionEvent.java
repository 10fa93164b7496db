/*
 * Represents one recorded event with user and device info, a timestamp, an optional session id and
 * duration, a name, a type and a list of entries, and converts it to and from JSON. fromJson reads
 * fields by keys from a static string table, turns absent numeric fields into -1 or null, and
 * replaces an empty name or type with a default. toJson writes the fields back, leaving out null
 * fields and any name or type equal to a fixed constant. Entries read from two JSON arrays are
 * merged into one list and written back as a single array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionEvent implements JsonDataSource, TaggedSource, Event {
    /**
     * The entries list is kept as given, not copied. Every item in each TimedEntry's data must be
     * a TimestampSetter, or the cast throws ClassCastException.
     */
    public SessionEvent(UserInfo userInfo, DeviceInfo deviceInfo, long timestamp, Long session, String name, String type, List<StringFormatter> entries, Long duration, int count, int index) {
        final int loopFlag = StringFormatter.counter;
        this.userInfo = userInfo;
        this.deviceInfo = deviceInfo;
        this.timestamp = timestamp;
        this.sessionId = session;
        this.name = name;
        this.type = type;
        this.entries = entries;
        this.duration = duration;
        this.count = count;
        this.index = index;
        for (StringFormatter entry : entries) {
            if (entry instanceof TimedEntry) {
                final TimedEntry timedEntry = (TimedEntry) entry;

                // Each item receives this event's timestamp, so all timed entries carry the
                // event's time.
                for (Object item : timedEntry.getData().getItems()) {
                    ((TimestampSetter) item).setTimestamp(timestamp);
                    if (loopFlag != 0) {
                        break;
                    }
                }
            }
            if (loopFlag != 0) {
                break;
            }
        }
    }

    public static SessionEvent fromJson(JSONObject jsonObject, ApptimizeContext context) throws JSONException {
        int counter = StringFormatter.counter;
        final UserInfo userInfo = UserInfo.fromJson(jsonObject, context);
        final DeviceInfo deviceInfo = DeviceInfo.fromJson(jsonObject, context);
        final long timestamp = jsonObject.getLong(strings[1]);
        // count and index are set to -1 when their keys are absent.
        final int count = jsonObject.optInt(strings[0], -1);
        final int index  = jsonObject.optInt(strings[8], -1);
        // A missing session reads as -1 and becomes null, so a stored session id of -1 also reads
        // back as null.
        Long session = jsonObject.optLong(strings[5], -1);
        if (session == -1) {
            session = null;
        }

        String name = jsonObject.optString(strings[10]);
        // optString returns an empty string for a missing key, so an absent or empty name falls
        // back to the default in strings[6].
        if (name == null || "".equals(name)) {
            name = strings[6];
        }
        String type = jsonObject.optString(strings[3]);
        if (type == null || "".equals(type)) {
            type = strings[2];
        }

        List<StringFormatter> entries = new ArrayList<StringFormatter>();
        // Entries from the array under strings[7] come first, then those under strings[4]. A
        // missing array adds nothing.
        addEntries(entries, jsonObject, strings[7], context);
        addEntries(entries, jsonObject, strings[4], context);

        // As with the session id, an absent duration or a value of -1 yields null.
        Long duration = jsonObject.optLong(strings[9], -1);
        if (duration == -1) {
            duration = null;
        }

        final SessionEvent event =
                new SessionEvent(userInfo, deviceInfo, timestamp, session, name, type, entries, duration, count, index);
        if (Logger.thumbnailCount != 0) {
            counter++;
            StringFormatter.counter = counter;
        }
        return event;
    }

    private static void addEntries(List<StringFormatter> entries, JSONObject jsonObject, String key, ApptimizeContext context) throws JSONException {
        final int loopFlag = StringFormatter.counter;
        final JSONArray array = jsonObject.optJSONArray(key);
        if (array != null) {
            // Every element must be a JSON object, or getJSONObject throws JSONException and the
            // whole parse fails.
            for (int i = 0; i != array.length(); ++i) {
                entries.add(StringFormatter.fromJson(array.getJSONObject(i), context));
                if (loopFlag != 0) {
                    break;
                }
            }
        }
    }

    /**
     * count and index are always written, even when they are -1, while the session id and duration
     * are written only when non-null.
     */
    public JSONObject toJson() throws JSONException {
        final int loopFlag = StringFormatter.counter;
        final JSONObject result = new JSONObject();
        userInfo.writeTo(result);
        deviceInfo.writeTo(result);
        result.put(strings[15], timestamp);
        result.put(strings[18], count);
        result.put(strings[17], index);
        if (sessionId != null) {
            result.put(strings[19], sessionId);
        }
        // The name is written only when it differs from the constant in strings[13], and the type
        // only when it differs from strings[20].
        if (!name.equals(strings[13]))
            result.put(strings[14], name);
        if (!type.equals(strings[20]))
            result.put(strings[16], type);

        // An empty entry list writes no array at all, not an empty array.
        if (!entries.isEmpty()) {
            final JSONArray array = new JSONArray();

            for (StringFormatter entry : entries) {
                array.put(entry.toJson());
                if (loopFlag != 0) {
                    break;
                }
            }

            result.put(strings[12], array);
        }

        if (duration != null) {
            result.put(strings[11], duration);
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public Long getSessionId() {
        return sessionId;
    }

    /**
     * Returns the internal list itself; getEntryList returns a read-only copy instead.
     */
    public List<StringFormatter> getEntries() {
        return entries;
    }

    public String getType() {
        return type;
    }

    public long getTimestampMillis() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The id is the timestamp, so two events recorded in the same millisecond share an id.
     */
    public long getId() {
        return timestamp;
    }

    public Long getDuration() {
        return duration;
    }

    @Override
    public List<TargetingRule> getUserTags() {
        return userInfo.getTags();
    }

    @Override
    public List<TargetingRule> getDeviceTags() {
        return deviceInfo.getTags();
    }

    @Override
    public Long getLastUpdated()
    {
        return timestamp;
    }

    /**
     * Double dispatch: the source's visit overload for SessionEvent does the handling.
     */
    @Override
    public boolean accept(EventSource source) {
        return source.visit(this);
    }

    @Override
    public List<Event> getEntryList() {
        // Copies the entries into a new list typed as Event and wraps it read-only, so callers
        // cannot change the event's entries through it.
        return Collections.unmodifiableList(new ArrayList<Event>(getEntries()));
    }

    @Override
    public JSONArray getAttributesJson(EvaluationContext context) throws JSONException {
        // Attributes are the user tags that TargetingRule.matchingSet selects for the context,
        // while getEventsJson uses nonMatchingSet.
        return TargetingRule.toJsonArrayFor(TargetingRule.matchingSet(getUserTags(), context), context);
    }

    @Override
    public JSONArray getEventsJson(EvaluationContext context) throws JSONException {
        return TargetingRule.toJsonArrayFor(TargetingRule.nonMatchingSet(getUserTags(), context), context);
    }

    private UserInfo userInfo;
    private DeviceInfo deviceInfo;
    private final long timestamp;
    private String type;
    private String name;

    private List<StringFormatter> entries;
    private Long duration;
    private final Long sessionId;
    private final int count;
    private final int index;
    private static final String[] strings;

    // Decodes the obfuscated key table
    static {
        // Holds twenty-one keys, each XORed character by character with one of five values chosen
        // by position modulo 5.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                final int key;
                switch (position % 5) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 107;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 104;
                        break;
                    default:
                        key = 45;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
