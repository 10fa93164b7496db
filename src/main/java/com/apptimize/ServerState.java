/*
 * An immutable description of the fetch servers and the sync intervals. It is made either from
 * options (main URLs, no fallbacks, default intervals, marked as the default server) or from a
 * server's JSON. The URL getters order the two lists in different ways: main only, main then
 * fallback, or fallback then main. A static flag, separate from any instance, records whether the
 * dashboard is ready.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the config is fetched from and how often: the default state comes from ApptimizeOptions, a server can hand
 * out another one with its config (ConfigSyncer.expireIfStale drops that one when syncing has stopped for 72 hours).
 */
public class ServerState {
    /**
     * Ten minutes in milliseconds; the restricted default below is one hour.
     */
    static final long DEFAULT_ALLOWED_INTERVAL = 10 * 60 * 1000L;
    static final long DEFAULT_RESTRICTED_INTERVAL = 60 * 60 * 1000L;

    // set once the dashboard has said it is ready
    static volatile boolean dashboardReady;

    private final List<String> urls;
    private final List<String> fallbackUrls;
    private final long allowedInterval;
    private final long restrictedInterval;
    private final boolean defaultServer;

    ServerState(List<String> urls, List<String> fallbackUrls, long allowedInterval, long restrictedInterval,
                boolean defaultServer) {
        // The lists are copied and wrapped, so later changes to the caller's lists do not reach
        // this state and the lists returned by the getters cannot be modified.
        this.urls = Collections.unmodifiableList(new ArrayList<String>(urls));
        this.fallbackUrls = Collections.unmodifiableList(new ArrayList<String>(fallbackUrls));
        this.allowedInterval = allowedInterval;
        this.restrictedInterval = restrictedInterval;
        this.defaultServer = defaultServer;
    }

    static ServerState fromOptions(ApptimizeOptions options) {
        return new ServerState(options.getServerUrls(), new ArrayList<String>(), DEFAULT_ALLOWED_INTERVAL,
                DEFAULT_RESTRICTED_INTERVAL, true);
    }

    /**
     * The state a server handed out: {"urls": [...], "fallbackUrls": [...], "interval": ms, "backgroundInterval": ms}.
     */
    static ServerState fromJson(JSONObject json) throws JSONException, ConfigException {
        List<String> urls = strings(json.optJSONArray("urls"));
        // A missing or empty "urls" array both end here, because a state with no main URL is
        // rejected.
        if (urls.isEmpty()) {
            throw new ConfigException("server state without urls");
        }
        // Missing intervals fall back to the defaults, so a JSON object with no "interval" gives
        // 600000 ms.
        return new ServerState(urls, strings(json.optJSONArray("fallbackUrls")),
                json.optLong("interval", DEFAULT_ALLOWED_INTERVAL),
                json.optLong("backgroundInterval", DEFAULT_RESTRICTED_INTERVAL), false);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<String>();
        // A null array gives an empty list, which lets "fallbackUrls" be left out.
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    static void markReady() {
        dashboardReady = true;
    }

    public long getAllowedInterval() {
        return allowedInterval;
    }

    public long getRestrictedInterval() {
        return restrictedInterval;
    }

    /** A forced sync asks the main servers only. */
    public List<String> getForcedUrls() {
        return urls;
    }

    public List<String> getAllUrls() {
        // A fresh list is built on each call, so callers may change it; with urls [a] and
        // fallbacks [b] it returns [a, b].
        List<String> all = new ArrayList<String>(urls);
        all.addAll(fallbackUrls);
        return all;
    }

    /** While no config has come yet, the fallback servers are asked first. */
    public List<String> getFallbackFirstUrls() {
        List<String> all = new ArrayList<String>(fallbackUrls);
        all.addAll(urls);
        return all;
    }

    public List<String> getActiveUrls() {
        return urls;
    }

    /** The URL lists, sent on with a fetch and saved with the config it brings. */
    public String getEncodedUrls() {
        return JsonMapper.toJson(urls, fallbackUrls, new ArrayList<String>(), new ArrayList<String>());
    }

    public boolean isDefaultServer() {
        return defaultServer;
    }

    @Override
    public String toString() {
        return urls + " " + fallbackUrls + " " + allowedInterval + "/" + restrictedInterval;
    }
}
