package com.ixnoria.context.core;

import android.location.Location;

import com.ixnoria.context.internal.Logger;

import java.util.HashMap;

public class LocationFilter {
	private HashMap<String, Location> locations = null;
	private static final String TAG = LocationFilter.class.getSimpleName();
	
	/** Starts a fresh set of seen locations **/
	void reset() {
		locations = new HashMap<String, Location>();
	}
	
	/** Returns true the first time a latitude/accuracy pair is seen; false if seen before or not reset yet **/
	boolean isUnique(Location currentLoc) {
		boolean isGood = false;
		if (null == locations) {
			isGood = false;
		} else {
			// Longitude is not part of the key, so fixes with equal latitude and accuracy count as
			// duplicates even far apart. Example: latitude 37.5 and accuracy 20.0 give
			// "37.5:20.0".
			String key = Double.toString(currentLoc.getLatitude()) + ":" + Float.toString(currentLoc.getAccuracy());
			if (locations.containsKey(key)) {
				isGood = false;
			} else {
				isGood = true;
				locations.put(key, currentLoc);
			}
		}
		Logger.writeLog(TAG, "isGood=" + Boolean.toString(isGood) + ":" + Double.toString(currentLoc.getLatitude()) + "," + Double.toString(currentLoc.getLongitude()) + ":" + Float.toString(currentLoc.getAccuracy()));
		return isGood;
	}
	
	/** Forgets all seen locations **/
	void clear() {
		// Keeps the map, so isUnique still accepts new keys afterwards; before any reset this does
		// nothing.
		if (null != locations) {
			locations.clear();
			Logger.writeLog(TAG, "hash clear");
		}
	}

}
