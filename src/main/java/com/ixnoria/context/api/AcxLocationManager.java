/*
 * Declares the two callbacks an app implements to receive raw location fixes and arrival and
 * departure coordinates of potential stays.
 */
package com.ixnoria.context.api;

import android.location.Location;

/**
 * The SDK's location API: the callbacks an app sets for locations and potential stays.
 */
public class AcxLocationManager {
    public interface AcxLocationCallback {
        void onLocationUpdate(Location location);
    }

    public interface AcxPotentialUserStayCallback {
        void onArrival(double latitude, double longitude);

        void onDeparture(double latitude, double longitude);
    }
}
