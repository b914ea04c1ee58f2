/*
 * Stores latitude and longitude as int micro-degrees, so 52.5 degrees is held as 52500000.
 */
package com.ixnoria.context.internal;

/**
 * An immutable point in micro-degrees.
 */
public class GeoPoint {
    private final int latE6;
    private final int lngE6;

    public GeoPoint(int latE6, int lngE6) {
        this.latE6 = latE6;
        this.lngE6 = lngE6;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLngE6() {
        return lngE6;
    }
}
