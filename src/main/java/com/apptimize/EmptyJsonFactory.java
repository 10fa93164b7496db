/*
 * Returns a newly allocated empty JSONObject on every call.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyJsonFactory {
  public static JSONObject createEmpty() {
    return new JSONObject();
  }
}
