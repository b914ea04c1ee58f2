/*
 * Keeps the signed-in user's personal places and personal Wi-Fi records fetched from the server.
 * fetchPersonalPlaces and fetchPersonalWifiDb send a GET with the user id and token through the
 * DataRunner; their response handlers replace the PlaceCache map or fill the static wifiDbResults
 * map. findNearbyPlace asks the cache for a place within 180 m of a location. AccountManager must
 * be initialized before the first instance is built, because the field initializer calls its
 * getInstance, which throws otherwise.
 */
package com.ixnoria.context.core;

import android.location.Location;
import android.os.Bundle;

import com.ixnoria.context.api.model.internal.Account;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.context.internal.DataRunner;
import com.ixnoria.context.internal.PersonalPlaceEntry;
import com.ixnoria.context.internal.ResponseHandler;
import com.ixnoria.sdk.api.datatype.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPlaceManager {
	private final String tag = PersonalPlaceManager.class.getSimpleName();
	private static PersonalPlaceManager instance = null;
	protected DataRunner runner;
	private AccountManager accountManager = AccountManager.getInstance();

	
	
	/**
	 * The runner is used only when the first instance is built; later calls return that instance
	 * and ignore the argument.
	 */
	public static PersonalPlaceManager getInstance(DataRunner runner) {
		if (instance == null) {
			instance = new PersonalPlaceManager(runner);
		}
		return instance;
	}
	
	/**
	 * Filled by fetchPersonalWifiDb under the keys "siginature" and "correction", each a list of
	 * maps with poiId, latE6, lngE6 and mac.
	 */
	public static HashMap<String, Object> wifiDbResults = new HashMap<String, Object>();

	
	/**
	 * Holds places keyed by place id as a decimal string, plus the coordinates of the last
	 * location actually scanned.
	 */
	class PlaceCache {
		
		private Map<String, PersonalPlaceEntry> places = null;
		

		double lastLatitude = 0;
		double lastLongitude = 0;
		
		public PlaceCache() {
			places = new HashMap<String, PersonalPlaceEntry>();
			lastLatitude = 0;
			lastLongitude = 0;
		}
		
		/**
		 * A null map keeps the current places; otherwise the given map replaces them by reference.
		 */
		public synchronized void updatePlaces(Map<String, PersonalPlaceEntry> newDB) {
			if (newDB != null) {
				places = newDB;				
			} 
		}
		
		public synchronized int getSize() {
			int size =0;
			if (places != null) {
				size = places.size();
			}
			return size;
		}
		
		/**
		 * Returns the first place under 180 m in HashMap iteration order, so with several places
		 * in range the pick is not by distance.
		 */
		public synchronized Place findNearby(Location currentLocation) {
			
			double range = 180;
			
			Place nearByPlace = null;
			boolean isSkipDBCheck = false;
			
			// throttle from previous location
			if (lastLatitude == currentLocation.getLatitude() && lastLongitude == currentLocation.getLongitude() ) {
				Logger.writeLog(tag, "close to previous");
				isSkipDBCheck = true;
			}
			
			// never skip when no previous location is known
			if (lastLatitude == 0 && lastLongitude == 0){
				// A real fix at exactly 0,0 is also treated as having no previous location.
				Logger.writeLog(tag, "close to zero");
				isSkipDBCheck = false;
			}

			
			if ( places != null && !isSkipDBCheck) {
				for (Map.Entry<String, PersonalPlaceEntry> entry : places.entrySet()) {
					
					float distDelta = 0;
					
					Place tmpPlace = entry.getValue().getPlace();
					double startLatitude = tmpPlace.getLatE6() / 1E6;
					double startLongitude = tmpPlace.getLngE6() / 1E6;
					
					if (currentLocation == null) {
						continue;
					}
					float[] distance = new float[5];
					Location.distanceBetween(startLatitude, startLongitude, currentLocation.getLatitude(), currentLocation.getLongitude(), distance);
					distDelta = distance[0];

					if ( distDelta < range) {
						nearByPlace = tmpPlace;
						Logger.writeLog(tag,
								"Found nearby personal place " +  tmpPlace.getName() + " " +    tmpPlace.getId());
						break;
					} 	
					
				}
				
				// Stored only when a scan ran, whether or not a place was found.
				lastLatitude = currentLocation.getLatitude();
				lastLongitude = currentLocation.getLongitude();
				

				return nearByPlace;
			}
			
			return nearByPlace;
		}
	}

	
	protected PlaceCache placeCache;
	
	
	
	private PersonalPlaceManager(DataRunner runner) {
		this.runner = runner;
		placeCache = new PlaceCache();
	}
	
	/**
	 * Any exception is logged and turned into null, which makes both fetch methods return false.
	 */
	private Account getAccount() {
		try {
			return accountManager.getAccount();
		} catch (Exception e) {
			Logger.logWithThread(tag, "[account] error: " + e.getMessage());
			return null;
		}
	}   
	
	/**
	 * Returns true as soon as an account exists; the response is handled later in the callback, so
	 * true does not mean places were loaded.
	 */
	public boolean fetchPersonalPlaces() {

		boolean status = true;
		Account userAccount = getAccount();
		if (userAccount == null) {
			return false;
		}
		
		long userId = userAccount.getUserId();
		String token = userAccount.getToken();

	    if (instance != null) {
			Bundle parameters = new Bundle();
			parameters.putString("userId", "" + userId);
			parameters.putString("token", token);
	
			// A userId of 42 gives "/user/42/place/personal/get/".
			String url = "/user/" + userId
					+ "/place/personal/get/";
			Logger.writeLog(tag, "personal place url: " + url);
	
			runner.request(url, parameters, "GET", new ResponseHandler(null) {
				@Override
				public void handleResponseJson(JSONObject response) throws Exception {
					Logger.logWithThread(tag, "[al_network] Personal Places: response=" + response);
					JSONArray poiArr = response.optJSONArray("places");
					
					Map<String, PersonalPlaceEntry> ppList = new HashMap<String, PersonalPlaceEntry>();
					if( poiArr != null ) {
						for( int i = 0; i < poiArr.length(); i++ ) {
							try {
								JSONObject placeJson = poiArr.getJSONObject(i);
								Place tmpPlace = Place.fromJson(placeJson);
								
								PersonalPlaceEntry tmpPersonalPlace =  new PersonalPlaceEntry();
								tmpPersonalPlace.setPlace(tmpPlace);
								String tmpKeyString = Long.toString(tmpPlace.getId());
								ppList.put(tmpKeyString, tmpPersonalPlace);
				
							} catch (JSONException e1) {
								Logger.logError(tag, "pp json error: " + e1.getMessage());
								ppList.clear();
							}
						}
					} 
					
					// A missing or empty "places" array yields an empty map, which still replaces
					// the cached places.
					if (placeCache != null) {
						placeCache.updatePlaces(ppList);
						Logger.writeLog(tag, "updated Personal AcxPlace " +  placeCache.getSize());
					}
					
					
	
				}
	
			});
		}

		return status;
	}
	
	/**
	 * Same request shape as fetchPersonalPlaces against "/user/<id>/wifidb/", with the same
	 * true-when-an-account-exists return.
	 */
	public boolean fetchPersonalWifiDb() {

		boolean status = true;
		Account userAccount = getAccount();
		if (userAccount == null) {
			return false;
		}
		
		long userId = userAccount.getUserId();
		String token = userAccount.getToken();
	    if (instance != null) {
			Bundle parameters = new Bundle();
			parameters.putString("userId", "" + userId);
			parameters.putString("token", token);
	
			String url = "/user/" + userId + "/wifidb/";
			Logger.writeLog(tag, "personal place url: " + url);
	
			runner.request(url, parameters, "GET", new ResponseHandler(null) {
				@Override
				public void handleResponseJson(JSONObject response) throws Exception {
					Logger.writeLog(tag, "Personal WiFi DB: response=" + response);
					
					ArrayList<HashMap<String, Object>> poi_wifi_correction = new ArrayList<HashMap<String, Object>>();
					ArrayList<HashMap<String, Object>> poi_wifi_siginature = new  ArrayList<HashMap<String, Object>>();
					
				
					JSONArray jsonArray = response.optJSONArray("poi_wifi_correction");
					if ( jsonArray != null) {
						// Each item needs integer poi_id, latE6 and lngE6 and a mac array; an item
						// missing any is logged and skipped alone, unlike the place parsing.
						for ( int i = 0; i< jsonArray.length(); i++ ) {
							try {
								JSONObject item = jsonArray.getJSONObject(i);
								HashMap<String, Object> tmp = new HashMap<String, Object>();
								tmp.put("poiId", item.getInt("poi_id"));
								tmp.put("latE6", item.getInt("latE6"));
								tmp.put("lngE6", item.getInt("lngE6"));
								tmp.put("mac", item.getJSONArray("mac"));
								poi_wifi_correction.add(tmp);

							} catch (JSONException e) {
							      Logger.logError(tag, "poi_wifidb error: " + e.getMessage());
							}
						}
					} 
					
					jsonArray = response.optJSONArray("poi_wifi_siginature");
					if ( jsonArray != null) {
						for ( int i = 0; i< jsonArray.length(); i++ ) {
							try {
								JSONObject item = jsonArray.getJSONObject(i);
								HashMap<String, Object> tmp = new HashMap<String, Object>();
								tmp.put("poiId", item.getInt("poi_id"));
								tmp.put("latE6", item.getInt("latE6"));
								tmp.put("lngE6", item.getInt("lngE6"));
								tmp.put("mac", item.getJSONArray("mac"));
								poi_wifi_siginature.add(tmp);
							} catch (JSONException e) {
							      Logger.logError(tag, "poi_wifidb error: " + e.getMessage());
							}
						}
					} 
	
					jsonArray = null;
					
					System.gc();
					
					// Both keys are overwritten on every response, and a missing array stores an
					// empty list for its key.
					wifiDbResults.put("siginature", poi_wifi_siginature);
					wifiDbResults.put("correction", poi_wifi_correction);
					
					Logger.writeLog(tag, "Personal WiFi DB: results=" + wifiDbResults);
				}
	
			});
		}

		return status;
	}
	

	Place findNearbyPlace( Location currentLocation) {
		return placeCache.findNearby(currentLocation);
	}

}
