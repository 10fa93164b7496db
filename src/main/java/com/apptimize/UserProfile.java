/*
 * Immutable record of a fetched config together with the ids it was fetched for, the fetch
 * timestamp, the set of active variant ids, an identity key and session data. fromJson and toJson
 * use the same keys, so a stored profile can be written and read back. Changes go through
 * withActiveIds and withSession, which build new instances and leave the original untouched.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The stored config record: the config, whom it was fetched for, the pinned variant ids and the session
public class UserProfile {
    private final String clientId;
    private final String userId;
    private final String customUserId;
    private final long timestamp;
    private final MetaData update;
    private final Set<Long> activeIds;
    private final Object identityKey;
    private final Object session;

    /**
     * Public constructor for a fresh record; the session starts as null.
     */
    public UserProfile(String clientId, String userId, String customUserId, long timestamp, MetaData update, Set<Long> activeIds, Object identityKey) {
        this(clientId, userId, customUserId, timestamp, update, activeIds, identityKey, null);
    }

    private UserProfile(String clientId, String userId, String customUserId, long timestamp, MetaData update, Set<Long> activeIds, Object identityKey, Object session) {
        this.clientId = clientId;
        this.userId = userId;
        this.customUserId = customUserId;
        this.timestamp = timestamp;
        this.update = update;
        // The ids are copied into a new unmodifiable set. Callers therefore cannot change the
        // profile's ids afterwards, either through the set they passed in or through the one
        // getActiveIds returns.
        this.activeIds = Collections.unmodifiableSet(new HashSet<Long>(activeIds));
        this.identityKey = identityKey;
        this.session = session;
    }

    public static UserProfile fromJson(JSONObject json, ApptimizeContext context) throws JSONException, ConfigException {
        final JSONObject update = json.optJSONObject("config");
        // A record without a config object is rejected with ConfigException. A missing activeIds
        // array or timestamp throws JSONException from the getters below.
        if (update == null) {
            throw new ConfigException("config");
        }
        final Set<Long> ids = new HashSet<Long>();
        final JSONArray idsJson = json.getJSONArray("activeIds");
        for (int i = 0; i < idsJson.length(); i++) {
            ids.add(idsJson.getLong(i));
        }
        // The three id strings are optional and read as null when absent; the identity key and the
        // session are taken as raw JSON values.
        return new UserProfile(json.optString("clientId", null), json.optString("userId", null), json.optString("customUserId", null),
                json.getLong("timestamp"), ConfigUpdate.fromJson(update, context), ids, json.opt("identityKey"), json.opt("session"));
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // A null string makes org.json drop the key, and optString then reads it back as null.
        json.put("clientId", clientId);
        json.put("userId", userId);
        json.put("customUserId", customUserId);
        json.put("timestamp", timestamp);
        json.put("config", update.toJson());
        json.put("activeIds", new JSONArray(activeIds));
        // wrap turns the identity key and the session into JSON-compatible values, e.g. a Map into
        // a JSONObject.
        json.put("identityKey", JSONObject.wrap(identityKey));
        json.put("session", JSONObject.wrap(session));
        return json;
    }

    public MetaData getUpdate() {
        return update;
    }

    public String getUserId() {
        return userId;
    }

    public String getCustomUserId() {
        return customUserId;
    }

    public Object getIdentityKey() {
        return identityKey;
    }

    public Set<Long> getActiveIds() {
        return activeIds;
    }

    public long getTimestamp() {
        return timestamp;
    }

    // Session data stored with the record
    public Object getSession() {
        return session;
    }

    public UserProfile withActiveIds(Set<Long> ids) {
        return new UserProfile(clientId, userId, customUserId, timestamp, update, ids, identityKey, session);
    }

    public UserProfile withSession(Object newSession) {
        return new UserProfile(clientId, userId, customUserId, timestamp, update, activeIds, identityKey, newSession);
    }
}
