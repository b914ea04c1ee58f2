/*
 * Mutable holder for latitude and longitude in degrees. There are no range checks, so out-of-range
 * or NaN values are stored as given, and each getter returns exactly what was last set.
 */
package com.ixnoria.sdk.api.datatype;

/**
 * A mutable latitude/longitude pair in degrees.
 */
public class Coordinate {
    private double latitude;
    private double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
