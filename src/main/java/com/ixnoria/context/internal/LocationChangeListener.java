package com.ixnoria.context.internal;

import android.location.Location;

/**
 * Interface on getting location changes.
 */
public interface LocationChangeListener {
    /**
     * Called when location changes.
     *
     * @param oldLocation the old location
     * @param newLocation the new location
     */
    public void onLocationChanged(Location oldLocation, Location newLocation);
}
