/*
 * Buffers events in one static list shared by all threads and stores each one twice: without the
 * time, for hasEvent lookups, and with the time, for the row text that getCurrentEvent builds and
 * then clears. It also holds the arrival location and the centroid, and copies them on every set
 * and get, so no caller shares a Coordinate with the store.
 */
package com.ixnoria.context.core;

import com.ixnoria.sdk.api.datatype.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps short time-stamped events ("CODE,time" or "CODE,time,message") until the next raw-data
 * row takes them, and the shared arrival location and centroid.
 */
public class ApiLogger {
    public enum ApiEndpoints {
        E, B, PA, BCLC, BNP, WIG, BNPT, PR, NPR, SH, SWSD, AM, C, LM, LP, WI,
        getEndpoint, postEndpoint, ARRIVAL_ENDPOINT, DEPARTURE_ENDPOINT, USERSTAY_ENDPOINT
    }

    /** Each pending event as {"CODE[,message]", "CODE,time[,message]"}. */
    private static final List<String[]> pending = new ArrayList<String[]>();
    private static Coordinate arrivalLocation = new Coordinate(0, 0);
    private static Coordinate centroid = new Coordinate(0, 0);

    public static void logEvent(long time, ApiEndpoints code) {
        logEvent(time, code, null);
    }

    public static synchronized void logEvent(long time, ApiEndpoints code, String message) {
        // Example: logEvent(1000, PA, "x") stores {"PA,x", "PA,1000,x"}; a null message leaves out
        // the trailing part of both.
        String suffix = message == null ? "" : "," + message;
        pending.add(new String[] {code.name() + suffix, code.name() + "," + time + suffix});
    }

    /**
     * Whether an event "CODE" or "CODE,message" is still waiting for a row.
     */
    public static synchronized boolean hasEvent(String event) {
        for (String[] item : pending) {
            // Compares against the form without the time, so "PA" does not match an event that was
            // logged with a message.
            if (item[0].equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the pending events, joined by ';', to one row and clears them; null when none waits.
     */
    public static synchronized String getCurrentEvent() {
        if (pending.isEmpty()) {
            return null;
        }
        StringBuilder events = new StringBuilder();
        for (String[] item : pending) {
            // With B logged later at 2000 and no message, the result is "PA,1000,x;B,2000".
            events.append(events.length() > 0 ? ";" : "").append(item[1]);
        }
        // Clearing under the same lock means each event goes into exactly one row.
        pending.clear();
        return events.toString();
    }

    public static synchronized void setArrivalLocation(Coordinate location) {
        arrivalLocation = new Coordinate(location.getLatitude(), location.getLongitude());
    }

    public static synchronized Coordinate getArrivalLocation() {
        return new Coordinate(arrivalLocation.getLatitude(), arrivalLocation.getLongitude());
    }

    public static synchronized void setCentroid(Coordinate location) {
        centroid = new Coordinate(location.getLatitude(), location.getLongitude());
    }

    /**
     * The centroid, for when there is no arrival location.
     */
    public static synchronized Coordinate getFallbackLocation() {
        return new Coordinate(centroid.getLatitude(), centroid.getLongitude());
    }
}
