/*
 * Delegates to AcxPlaceStatistics.fromJson and passes its JSONException on to the caller
 * unchanged.
 */
package com.ixnoria.context.api.model.internal;

import com.ixnoria.context.api.model.AcxPlaceStatistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one item of the top places reply.
 */
public class PlaceStatisticsParser {
    public static AcxPlaceStatistics parse(JSONObject json) throws JSONException {
        return AcxPlaceStatistics.fromJson(json);
    }
}
