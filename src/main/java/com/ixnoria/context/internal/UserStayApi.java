/*
 * Issues the user-stay REST calls through RestApi and turns each JSON response into model objects
 * for the caller's callback. The calls cover stays by time, candidate and top places, place
 * confirmation, personal place creation and stay deletion. Every public method validates its
 * arguments, builds a Locale.US-formatted path, then wraps the callback in a
 * RestApi.ResponseListener that reads one expected key. A missing key becomes an
 * AcxErrorFactory.missingKey error, and server errors pass through unchanged. Some calls send the
 * token as an Authorization header; others put userId and token in the params map.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxPlaceStatistics;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;
import com.ixnoria.context.api.model.internal.AcxErrorFactory;
import com.ixnoria.context.api.model.internal.PlaceStatisticsParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains client side REST APIs describing interactions with the
 * server.
 */
public class UserStayApi {

	static final String logTag = UserStayApi.class.getSimpleName();
	
	/**
	 * URL:
	 * "/users/:userId/userstays/?time_min=<time_min>&time_max=<time_max>"
	 * Method: GET Responses:
	 * 
	 *         success: --> list of {@link AcxUserStay}
	 *         error: --> {@link AcxError}
	 *
	 * @param callback
	 */

	public static void getUserStaysByTime(
			long userId, String token, long minTimeInUtcMillis, long maxTimeInUtcMillis, final AcxServiceManager.AcxServerCallback<List<AcxUserStay>> callback)
			throws IllegalArgumentException {

        Logger.logWithThread(logTag, "[restapi] GET user stays by start and end time.");

		// check params
        Preconditions.requireNonNegative(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        // Times are checked only for sign, so 0 passes. These getters accept zero ids, whereas
        // confirmPlace, createPersonalPlace, deleteUserStay and getTopPlaces require strictly
        // positive ids.
        Preconditions.requireNonNegative(minTimeInUtcMillis, "minTimeInUtcMillis");
        Preconditions.requireNonNegative(maxTimeInUtcMillis, "maxTimeInUtcMillis");
        Preconditions.requireNonNull(callback, "callback");

		// APIs passes in path parameters.
		String path = String.format(Locale.US, "/users/%d/userstays/", userId);

		// APIs passes in query parameters.
		Map<String, Object> queryParams = new HashMap<String, Object>();

		// The server expects epoch seconds.
		long minTimeInUtcSeconds = minTimeInUtcMillis / 1000L;
		// Integer division drops the sub-second part: 1500999 ms becomes 1500 s, for both bounds
		// alike.
		long maxTimeInUtcSeconds = maxTimeInUtcMillis / 1000L;

		// Bounds are sent as decimal strings, e.g. time_min=1500.
		queryParams.put("time_min", String.valueOf(minTimeInUtcSeconds));
		queryParams.put("time_max", String.valueOf(maxTimeInUtcSeconds));

		Map<String, Object> headerParams = new HashMap<String, Object>();
        // The header uses the "TOKEN " prefix, matching UserAuthApi.signOut.
        headerParams.put("Authorization", "TOKEN " + token);

		// The callback object given as input is internally wrapped
		// in another object to provide aditional functionality.
		RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// optJSONArray returns null when the key is absent or not an array, and that
				// becomes a missingKey error. An empty array still succeeds with an empty list.
				JSONArray jArr = jsonResponse.optJSONArray("userstays");
				// success
				if (jArr != null) {
					List<AcxUserStay> userStayList = parseUserStays(jArr);
					callback.onSuccess(userStayList);
				} else {
					callback.onError(AcxErrorFactory.missingKey("userstays"));
				}
			}

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}
		};

        RestApi.getWithHeaders(path, headerParams, queryParams, httpCallback);
	}

	/**
	 * 
	 * @param jArr
	 * @return stay Lists
	 */
	private static List<AcxUserStay> parseUserStays(JSONArray jArr) {
		// Malformed entries are logged and dropped instead of failing the call: three entries with
		// a bad middle one give a two-element list in the original order.
		List<AcxUserStay> stayList = new ArrayList<AcxUserStay>();
		// A null array yields an empty list.
		if (jArr != null) {
			for (int i = 0; i < jArr.length(); i++) {
				try {
					JSONObject jObj = jArr.getJSONObject(i);
					AcxUserStay stay = AcxUserStay.fromJson(jObj);
					stayList.add(stay);
				} catch (JSONException e) {
					Logger.logError(logTag, "[restapi] JSON error, skip: " + e.getMessage());
					Logger.logWithThread(logTag, "[restapi] JSON : ");
				}
			}
		}
		return stayList;
	}

	/**
	 * Get the user stay of a given user from the last 30 minutes.
	 * 
	 * @param userId
	 * @param token
	 * @param callback
	 */
	public static void getLastUserStay(long userId, String token, final AcxServiceManager.AcxServerCallback<AcxUserStayInternal> callback) {

		Logger.logWithThread(logTag, "[restapi] GET last user stay.");

		// check params
        Preconditions.requireNonNegative(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        Preconditions.requireNonNull(callback, "callback");
		
		String path = String.format(Locale.US, "/users/%d/userstays/", userId);
		// APIs passes in query parameters.
		Map<String, Object> queryParams = new HashMap<String, Object>();

		// look back 30 minutes
		long minTimeInUtcSeconds = System.currentTimeMillis() / 1000L - 1800;
		long maxTimeInUtcSeconds = System.currentTimeMillis() / 1000L;
		queryParams.put("time_min", String.valueOf(minTimeInUtcSeconds));
		queryParams.put("time_max", String.valueOf(maxTimeInUtcSeconds));

		// header
		Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);
		
		RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {

				JSONArray jArr = jsonResponse.optJSONArray("userstays");
				// success
				if (jArr != null) {
					try {
						// Only the element at index 0 is used. An empty array makes
						// parseLastUserStay return null, and that null arrives through onSuccess,
						// so callers must handle a null stay.
						AcxUserStayInternal lastUserStay = parseLastUserStay(jArr);
						callback.onSuccess(lastUserStay);
					} catch (JSONException e) {
						// Unlike the list parsers, a bad first element fails the whole call with a
						// JSON error instead of being skipped.
						callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
					}
				} else {
					callback.onError(AcxErrorFactory.missingKey("userstays"));
				}
			}

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}
		};
        
        RestApi.getWithHeaders(path, headerParams, queryParams, httpCallback);
	}

	/**
	 * 
	 * @param jArr
	 * @return the first user stay in the array, or null if there is none
	 * @throws JSONException
	 */
	private static AcxUserStayInternal parseLastUserStay(JSONArray jArr) throws JSONException {
		if (jArr != null && jArr.length() > 0) {
			return AcxUserStayInternal.fromStayJson(jArr.getJSONObject(0));
		}
		return null;
	}

	/**
	 * Get all possible places for a userstay
	 * 
	 * @param userId
	 * @param token
	 * @param userStayId
	 * @param callback
	 * @throws IllegalArgumentException
	 */
	public static void getCandidates(long userId, String token, long userStayId, final AcxServiceManager.AcxServerCallback<List<AcxPlace>> callback) throws IllegalArgumentException {

		Logger.logWithThread(logTag, "[restapi] GET candidates.");

		// check params
        Preconditions.requireNonNegative(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        Preconditions.requireNonNegative(userStayId, "userStayId");
        Preconditions.requireNonNull(callback, "callback");
		
		// APIs passes in path parameters.
		String path = String.format(Locale.US, "/users/%d/userstays/%d/candidates/", userId,
				userStayId);
		// The query map stays empty, so candidates are addressed only by the path ids: user 7,
		// stay 9 gives "/users/7/userstays/9/candidates/".
		Map<String, Object> queryParams = new HashMap<String, Object>();
		Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);
        
		RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// Candidates arrive under full_candidate_places; if it is absent, missingKey
				// carries that name.
				JSONArray jArr = jsonResponse.optJSONArray("full_candidate_places");
				if (jArr != null) {
					List<AcxPlace> candidateList = parseCandidates(jArr);
					// success
					callback.onSuccess(candidateList);
				} else {
					callback.onError(AcxErrorFactory.missingKey("full_candidate_places"));
				}
			}

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}

		};
        
        RestApi.getWithHeaders(path, headerParams, queryParams, httpCallback);
	}

	private static List<AcxPlace> parseCandidates(JSONArray jArr) {
		// Same skip-on-error rule as parseUserStays, except a skipped entry logs the whole array,
		// not just the failing element.
		List<AcxPlace> placeList = new ArrayList<AcxPlace>();
		if (jArr != null) {
			for (int i = 0; i < jArr.length(); i++) {
				try {
					JSONObject jObj = jArr.getJSONObject(i);
					AcxPlace place = AcxPlace.fromJson(jObj);
					placeList.add(place);
				} catch (JSONException e) {
					Logger.logWithThread(logTag, "[restapi] skip place : " + jArr.toString());
				}
			}
		} else {
			// Reached only when called with null; getCandidates never does, because it routes a
			// null array to missingKey first.
			Logger.writeLog(logTag, "[restapi] parsePlaceList, jArr is empty.");
		}
		return placeList;
	}

	public static void confirmPlace(long userId, String token, long userStayId, long placeId,
			final AcxServiceManager.AcxServerCallback<AcxUserStay> listener) throws IllegalArgumentException {

		// check params
        Preconditions.requirePositive(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        Preconditions.requirePositive(userStayId, "userStayId");
        Preconditions.requirePositive(placeId, "placeId");
        Preconditions.requireNonNull(listener, "listener");

		// path
		String path = String.format(Locale.US, "/userstay/%d/groundtruth/correct/%d/", userStayId, placeId);
		
		// APIs passes in query parameters.
		Map<String, Object> queryParams = new HashMap<String, Object>();
		// userId and token go in the params map handed to RestApi.post, not in an Authorization
		// header; userId is stored as a Long, not a string.
		queryParams.put("userId", userId);
		queryParams.put("token", token);

		// callback
		RestApi.ResponseListener callback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// parse
				JSONObject jObj = jsonResponse.optJSONObject("userStay");

				if (jObj != null) {
					AcxUserStay userStay;
					try {
						userStay = AcxUserStayInternal.fromJson(jObj);
						listener.onSuccess(userStay);
					} catch (JSONException e) {
						// If the returned stay fails to parse, the result is a JSON error and
						// nothing partial is delivered.
						listener.onError(AcxErrorFactory.jsonError(e.getMessage()));
					}
				} else {
					listener.onError(AcxErrorFactory.missingKey("userStay"));
				}
			}

			@Override
			public void onError(AcxError error) {
				listener.onError(error);
			}
		};

		// post
		RestApi.post(path, queryParams, null, callback);
	}

	public static void createPersonalPlace(long userId, String token, long userStayId, String placeName,
			String placeAddress, double placeLatitude, double placeLongitude, final AcxServiceManager.AcxServerCallback<AcxUserStay> listener)
			throws IllegalArgumentException {

		// check params
        Preconditions.requirePositive(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        Preconditions.requirePositive(userStayId, "userStayId");
        Preconditions.requireNonNull(placeName, "placeName");
        Preconditions.requireNonNull(placeAddress, "placeAddress");
        Preconditions.requireNonNull(listener, "listener");
		
		// path
		String path = String.format(Locale.US, "/userstay/%d/createPersonalPOI/", userStayId);
		
		// APIs passes in query parameters.
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("userId", userId);
		queryParams.put("token", token);
		queryParams.put("name", placeName);
		queryParams.put("address", placeAddress);
		// Category is always the literal "None"; this method offers no way to set it.
		queryParams.put("category", "None");
		// Coordinates are fixed to six decimals with a '.' separator under Locale.US: 12.3456789
		// becomes "12.345679".
		queryParams.put("lat", String.format(Locale.US, "%.6f", placeLatitude));
		queryParams.put("lng", String.format(Locale.US, "%.6f", placeLongitude));

		// callback
		RestApi.ResponseListener callback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// parse
				JSONObject jObj = jsonResponse.optJSONObject("userStay");

				// Response handling mirrors confirmPlace: the updated stay under "userStay", or
				// else a missingKey or JSON error.
				if (jObj != null) {
					AcxUserStay userStay;
					try {
						userStay = AcxUserStayInternal.fromJson(jObj);
						listener.onSuccess(userStay);
					} catch (JSONException e) {
						listener.onError(AcxErrorFactory.jsonError(e.getMessage()));
					}

				} else {
					listener.onError(AcxErrorFactory.missingKey("userStay"));
				}
			}

			@Override
			public void onError(AcxError error) {
				listener.onError(error);
			}
		};

		// post
		RestApi.post(path, queryParams, null, callback);

	}

	/**
	 * Delete userstay with a given id
	 */
	public static void deleteUserStay(long userId, String token, long userStayId, final AcxServiceManager.AcxServerCallback<Void> callback)
			throws IllegalArgumentException {

		// check params
        Preconditions.requirePositive(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        Preconditions.requirePositive(userStayId, "userStayId");
        Preconditions.requireNonNull(callback, "callback");
		
		// User 7, stay 9 gives "/users/7/userstays/9/".
		String path = String.format(Locale.US, "/users/%d/userstays/%d/", userId, userStayId);
		Map<String, Object> headerParams = new HashMap<String, Object>();
        headerParams.put("Authorization", "TOKEN " + token);
		Map<String, Object> queryParams = new HashMap<String, Object>();

		RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// The response body is ignored, and success reports null.
				callback.onSuccess(null);
            }

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}
		};
        
        // Sent as a DELETE with the token header and an empty query map.
        RestApi.delete(path, headerParams, queryParams, httpCallback);
	}

	/**
	 * Get top places for a user
	 * 
	 * @param userId
	 * @param token
	 * @param ixnoriaUid
	 * @param listener
	 * @throws IllegalArgumentException
	 */
	public static void getTopPlaces(long userId, String token, String ixnoriaUid, final AcxServiceManager.AcxServerCallback<List<AcxPlaceStatistics>> listener)
			throws IllegalArgumentException {

		// check params
        Preconditions.requirePositive(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        Preconditions.requireNonNull(ixnoriaUid, "ixnoriaUid");
        Preconditions.requireNonNull(listener, "callback");
		
		// APIs passes in path parameters.
		String path = String.format(Locale.US, "/user/%d/places/top/", userId);
		Map<String, Object> queryParams = new HashMap<String, Object>();
		// ixnoriaUid is sent as connectionUid, alongside a fixed givemeall=1 flag and the userId
		// and token values.
		queryParams.put("connectionUid", ixnoriaUid);
		queryParams.put("givemeall", "1");
		queryParams.put("userId", userId);
		queryParams.put("token", token);

		RestApi.ResponseListener callback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				JSONArray jArr = jsonResponse.optJSONArray("top_places");
				if (jArr != null) {
					List<AcxPlaceStatistics> topPlaceList = parseTopPlaces(jArr);
					// success
					listener.onSuccess(topPlaceList);
				} else {
					listener.onError(AcxErrorFactory.missingKey("top_places"));
				}
			}

			@Override
			public void onError(AcxError error) {
				listener.onError(error);
			}
		};
		// Plain get with no header map, so the token travels only in the params.
		RestApi.get(path, queryParams, callback);
	}

	/**
	 * PlaceStatisticsParser parses each entry, and entries that throw JSONException are skipped,
	 * so the list can be shorter than top_places.
	 */
	private static List<AcxPlaceStatistics> parseTopPlaces(JSONArray jArr) {
		List<AcxPlaceStatistics> topPlacesList = new ArrayList<AcxPlaceStatistics>();
		if (jArr != null) {
			for (int i = 0; i < jArr.length(); i++) {
				try {
					JSONObject jObj = jArr.getJSONObject(i);
					AcxPlaceStatistics placeStats = PlaceStatisticsParser.parse(jObj);
					topPlacesList.add(placeStats);
				} catch (JSONException e) {
					Logger.logWithThread(logTag, "[restapi] skip : " + e.getMessage());
					Logger.logWithThread(logTag, "[restapi] skip entry : " + jArr.toString());
				}
			}
		}
		return topPlacesList;
	}

}
