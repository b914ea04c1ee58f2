package com.ixnoria.context.internal;

import com.ixnoria.sdk.api.datatype.UserStay;

/**
 * Interface on getting a position listener.
 */
public interface PositionListener {
    /**
     * Called when position gets stable.
     *
     * @param lat the latitude
     * @param lng the longitude
     */
    public void onPositionStable(double lat, double lng);
    
    /**
     * Called when position changes, with the same latitude and longitude pair as onPositionStable.
     */
    public void onPositionChanged(double lat, double lng);

    /**
     * Called when the stay status changes.
     */
    public void onStatusChanged(UserStay status);
}
