package com.ixnoria.context.internal;

import android.location.Location;

/**
 * Interface on getting location changes.
 */
public interface LocationChangeListener {
    /**
     * Called when location changes.
     *
     * @param location the location as received
     * @param copy a separate copy of it
     */
    public void onLocationChanged(Location location, Location copy);
}
