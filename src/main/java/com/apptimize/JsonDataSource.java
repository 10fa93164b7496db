package com.apptimize;

import org.json.JSONArray;

public interface JsonDataSource extends DataSource {

  Long getLastUpdated();
  JSONArray getAttributesJson(EvaluationContext evaluationContext);
  JSONArray getEventsJson(EvaluationContext evaluationContext);

}
