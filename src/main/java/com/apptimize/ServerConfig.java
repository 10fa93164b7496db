/*
 * parse builds everything in one call. The update comes from the whole JSON object, and a
 * ServerState is built only when a "server" object exists; otherwise the state is null. The raw
 * JSON is kept and returned unchanged by toJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config answer of the server: the experiments config (ConfigUpdate, read from the whole answer) and, under
 * "server", an optional ServerState.
 */
public class ServerConfig {
    private final JSONObject json;
    private final ConfigUpdate update;
    private final ServerState serverState;

    private ServerConfig(JSONObject json, ConfigUpdate update, ServerState serverState) {
        this.json = json;
        this.update = update;
        this.serverState = serverState;
    }

    public static ServerConfig parse(JSONObject json, ApptimizeContext context) throws JSONException, ConfigException {
        JSONObject server = json.optJSONObject("server");
        // An error from either parser propagates, so no ServerConfig is made from a half-valid
        // answer.
        return new ServerConfig(json, ConfigUpdate.fromJson(json, context),
                server == null ? null : ServerState.fromJson(server));
    }

    public ConfigUpdate getUpdate() {
        return update;
    }

    public ServerState getServerState() {
        return serverState;
    }

    public JSONObject toJson() {
        return json;
    }
}
