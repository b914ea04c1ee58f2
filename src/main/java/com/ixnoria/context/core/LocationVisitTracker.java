/*
 * Tracks coarse grid cells visited by E6 coordinates and flags a jump when a fix lands in a cell
 * not seen before, 100 m to 100 km from the previous fix. isLocationJump records the visit and
 * moves the stored last position before it decides, so every call updates state even when it
 * returns false. pruneVisits drops cells older than four hours or more than 2 km from a given
 * point. Both methods share the visits map, and the last position starts at 0,0.
 */
package com.ixnoria.context.core;

import android.location.Location;

import com.ixnoria.context.internal.GeoPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocationVisitTracker {
	
	private HashMap<String, VisitRecord> visits;
	
	
	private int lastLatE6 = 0;
	private int lastLngE6 = 0;
	
	public LocationVisitTracker() {
		visits = new HashMap<String, VisitRecord>();
	}
	
	public boolean isLocationJump(int latE6, int lngE6, long lastOffTime) {
		// Size is taken before the current cell is stored, so it counts only earlier cells.
		int size = visits.keySet().size();
		
		float grid = 250.0f;
		// Cells are 250 E6 units wide, cut by truncation: latE6 25033964 gives 25033964/250 =
		// 100135.856, cast to 100135, times 250 = 25033750. Truncation goes toward zero, so small
		// negative and positive values share cell 0.
		int gridLat = (int) ((int) (latE6 / grid) * grid);
		int gridLng = (int) ((int) (lngE6 / grid) * grid);
		String key = new StringBuilder().append(gridLat).append(",").append(gridLng).toString();
		
		int count = 0;
		// An unseen cell makes get return null and the dereference throw, which leaves count at 0.
		try {
			count = visits.get(key).count;
		} catch (Exception e) {
			count = 0;
		}
		
		count++;
		long curTime = System.currentTimeMillis();
		VisitRecord vr = new VisitRecord(curTime, 
				new GeoPoint(gridLat, gridLng), count);
		
		visits.put(key, vr);
		// after storing the current location,
		// compare it against the last location
		
		float[] distance = new float[5];
		// Distance is in metres from the previous fix; on the first call that is 0,0, but the size
		// check below returns false then.
		Location.distanceBetween(latE6 / 1E6, lngE6 / 1E6,
				lastLatE6 / 1E6, lastLngE6 / 1E6, distance);
		float dist = distance[0];
		
		lastLatE6 = latE6;
		lastLngE6 = lngE6;
		
		// The first fix, or the first after pruning emptied the map, is never a jump.
		if (size == 0)
			return false;
		
		// within 5 minutes of the last off time
		if (curTime - lastOffTime < 300000L)
			return false;
		
		// A count above 1 means this cell was already visited, so coming back to it is not a jump.
		if (count > 1)
			return false;

		if (dist >= 100.0f &&
				dist < 100000.0f)
			return true;
		
		return false;
	}
	
	/**
	 * Entries are removed through the iterator, which lets the map shrink during the scan.
	 */
	public void pruneVisits(int latE6, int lngE6) {
		if (visits == null || visits.size() == 0)
			return;
		
		Iterator<Map.Entry<String, VisitRecord>> it = visits.entrySet().iterator();
		GeoPoint curPoint = new GeoPoint(latE6, lngE6);
		long time = System.currentTimeMillis();
		
		while (it.hasNext()) {
			Map.Entry<String, VisitRecord> entry = it.next();
			VisitRecord visit = entry.getValue();
			
			// prune if more than 4 hours old
			if (time - visit.lastTime >
					14400000L) {
				it.remove();
				continue;
			}
			
			// prune if more than 2km distance
			GeoPoint point = visit.point;	
			float[] distance = new float[5];
			Location.distanceBetween(curPoint.getLatE6() / 1E6, curPoint.getLngE6() / 1E6,
					point.getLatE6() / 1E6, point.getLngE6() / 1E6, distance);
			float dist = distance[0];
			if (dist > 2000.0f)
				it.remove();
		}
	}
	
	private static class VisitRecord {
		public long lastTime;
		public GeoPoint point;
		public int count;
		
		public VisitRecord(long lastTime, GeoPoint point, int count) {
			this.lastTime = lastTime;
			this.point = point;
			this.count = count;
		}
	}
}
