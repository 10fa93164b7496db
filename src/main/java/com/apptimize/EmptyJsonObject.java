package com.apptimize;

import org.json.JSONObject;

/**
 * The JSON object EmptyJsonFactory hands out: it starts with no names.
 */
class EmptyJsonObject extends JSONObject {
}
