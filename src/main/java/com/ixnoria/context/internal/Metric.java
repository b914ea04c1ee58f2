/*
 * A contract for metrics that can serialize themselves to JSON.
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

public interface Metric {

    JSONObject toJson() throws JSONException;

}
