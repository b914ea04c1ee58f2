/*
 * Checks that AcxUserStay.fromJson converts second timestamps to UTC milliseconds and scales the
 * e6 centroid to degrees. It tells an ended stay from an open one by whether end_time is present,
 * and it throws JSONException when the centroid latitude is missing. Every test starts from a
 * fresh stay() object, so one test's edits never reach another.
 */
package com.ixnoria.context.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcxUserStayJsonTest {
    private static JSONObject stay() throws JSONException {
        // The base stay has no end_time, and its centroid is in millionths of a degree, so
        // 37500000 reads back as 37.5.
        return new JSONObject("{\"id\":7,\"start_time\":1400000000,\"last_update_time\":1400000600,"
                + "\"centroid_lat_e6\":37500000,\"centroid_lon_e6\":127000000,\"top_candidate_places\":[]}");
    }

    @Test
    public void endTimeKeepsEndedStayApartFromOpenOne() throws JSONException {
        AcxUserStay open = AcxUserStay.fromJson(stay());
        assertFalse(open.isEnded());
        assertEquals(1400000000000L, open.getStartTimeInUtcMillis());

        // put returns the same JSONObject, so end_time is added inline: 1400000900 s must come
        // back as 1400000900000 ms.
        AcxUserStay ended = AcxUserStay.fromJson(stay().put("end_time", 1400000900));
        assertTrue(ended.isEnded());
        assertEquals(1400000900000L, ended.getEndTimeInUtcMillis());
        assertEquals(37.5, ended.getLatitude(), 1e-9);
    }

    @Test(expected = JSONException.class)
    public void stayWithoutCentroidIsRejected() throws JSONException {
        JSONObject json = stay();
        json.remove("centroid_lat_e6");
        AcxUserStay.fromJson(json);
    }
}
