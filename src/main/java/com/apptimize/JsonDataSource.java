/*
 * Extends DataSource with a Long last-updated value and attributes and events as JSON arrays built
 * for an EvaluationContext.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

public interface JsonDataSource extends DataSource {

  Long getLastUpdated();
  JSONArray getAttributesJson(EvaluationContext evaluationContext) throws JSONException;
  JSONArray getEventsJson(EvaluationContext evaluationContext) throws JSONException;

}
